/*
 * Renders list and combo box entries whose text carries inline markers: '^' starts superscript,
 * '&' starts subscript and '#' returns to normal, with index characters drawn in a font three
 * quarters the label size. getListCellRendererComponent sets the colours from the selection state,
 * passes the value's string to one shared inner label and returns that label for every cell. That
 * label then draws the text itself, character by character, in paintComponent.
 */
package com.dorteren.pulsardbs;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.TextLayout;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class IndexedTextComboBoxRenderer
  extends JLabel
  implements ListCellRenderer
{
  public IndexedTextComboBoxRenderer()
  {
    // Opaque so the per-cell background is painted; the single space gives the label a line
    // height, since the marked text is drawn by hand rather than set as label text.
    renderer.setOpaque(true);
    renderer.setText(" ");
  }

  public Component getListCellRendererComponent(
    JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
  {
    if (isSelected)
    {
      renderer.setBackground(list.getSelectionBackground());
      renderer.setForeground(list.getSelectionForeground());
    } else
    {
      renderer.setBackground(list.getBackground());
      renderer.setForeground(list.getForeground());
    }
    renderer.setIndexedText(value.toString());
    return renderer;
  }

  private class Renderer extends JLabel
  {
    String indexedText = "";

    public void setIndexedText(String indexedText)
    {
      this.indexedText = indexedText;
    }

    public String getIndexedText()
    {
      return indexedText;
    }

    protected void paintComponent(Graphics g)
    {
      super.paintComponent(g);
      Graphics2D g2d = (Graphics2D)g;
      String text = indexedText;
      int n = text.length();
      Font normalFont = g.getFont();
      // The cast truncates, so a 12-point font gives 9-point indices.
      Font indexFont = new Font(
        normalFont.getName(),
        normalFont.getStyle(),
        (int)(0.75*normalFont.getSize()));
      final int NORMAL  = 0;
      final int SUBSCRIPT = -1;
      final int SUPERSCRIPT = 1;
      int style = NORMAL;
      Font font = normalFont;
      TextLayout layout = new TextLayout("Wg", normalFont, g2d.getFontRenderContext());
      // "Wg" supplies a capital's ascent and a descender, and the normal line is centred
      // vertically in the label.
      double top = (getHeight() - (layout.getAscent() + layout.getDescent()))/2;
      double bottom = top + layout.getAscent() + layout.getDescent();
      double normalBaseLine = top + layout.getAscent();
      layout = new TextLayout("Wg", indexFont, g2d.getFontRenderContext());
      // Superscripts sit one pixel above the index font's ascent from the top; subscripts sit one
      // pixel below the normal baseline.
      double upperIndexBaseLine = top + layout.getAscent() - 1;
      double lowerIndexBaseLine = normalBaseLine + 1;
      double x = 1;
      // A marker changes the style for all following characters and draws nothing, so "m^2#s"
      // draws m, a small raised 2, then s at full size.
      for (int i = 0; i < n; i++)
      {
        String tempText = null;
        switch(text.charAt(i))
        {
          case '^': // superscript
            style = SUPERSCRIPT;
            font = indexFont;
            g2d.setFont(font);
            break;
          case '&': // subscript
            style = SUBSCRIPT;
            font = indexFont;
            g2d.setFont(font);
            break;
          case '#': // normal
            style = NORMAL;
            font = normalFont;
            g2d.setFont(font);
            break;
          default:
            tempText = text.substring(i, i + 1);
            layout = new TextLayout(tempText, font, g2d.getFontRenderContext());
            switch(style)
            {
              case NORMAL:      g2d.drawString(tempText, (float)x, (float)normalBaseLine); break;
              case SUPERSCRIPT: g2d.drawString(tempText, (float)x, (float)upperIndexBaseLine); break;
              case SUBSCRIPT:   g2d.drawString(tempText, (float)x, (float)lowerIndexBaseLine); break;
            }
            // Each character advances x by its own glyph bounds width plus one pixel.
            x += layout.getBounds().getWidth() + 1;
        }
      }
    }
  }

  private Renderer renderer = new Renderer();
}
