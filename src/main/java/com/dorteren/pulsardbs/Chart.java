package com.dorteren.pulsardbs;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

import javax.swing.JPanel;

/**
 * A plot area inside four margins, with X and Y ranges, marks (grid lines whose labels sit in the
 * margins), an X axis title and a crosshair that follows the pointer. Subclasses draw their data
 * in paintData. paint(Graphics, x, y, w, h) lays everything out from the rectangle it is given,
 * so the same code serves the screen and a printed page. Setters do not repaint; the caller
 * repaints after its changes.
 */
class Chart
  extends JPanel
{
  public final Marks marksX = new Marks();
  public final Marks marksY = new Marks();

  private int marginLeft = 40, marginTop = 10, marginRight = 10, marginBottom = 20;
  private float minX = 0, maxX = 1, minY = 0, maxY = 1;
  private boolean autoMinX = true, autoMaxX = true, autoMinY = true, autoMaxY = true;
  private boolean autoMarksX = true, autoMarksY = true;
  private String xLabel = null;
  private Font xLabelFont = null, yLabelFont = null;
  private Color canvasColor = Color.WHITE;
  private Font crosshairHintFont = new Font(Font.DIALOG, Font.PLAIN, 11);
  private Color crosshairHintBackgroundColor = new Color(255, 255, 225);

  public Chart()
  {
    // Every mouse event and every move of the component (scrolling in a viewport) repaints, so
    // the crosshair follows the pointer and no copied crosshair stays behind.
    enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
      | AWTEvent.COMPONENT_EVENT_MASK);
  }

  protected void processEvent(AWTEvent e)
  {
    super.processEvent(e);
    repaint();
  }

  // Inverse of the X formula of Global.paintCrosshairHintSignalChart and SignalFrame.getRangeX.
  protected double mapX(double value, int x, int w)
  {
    return x + marginLeft
      + (value - minX) * (w - marginLeft - marginRight) / (maxX != minX ? maxX - minX : 1);
  }

  // Y grows upwards: inverse of the Y formula of Global.paintCrosshairHintSignalChart, + 1 too.
  protected double mapY(double value, int y, int h)
  {
    return y + h - marginBottom + 1
      - (value - minY) * (h - marginTop - marginBottom) / (maxY != minY ? maxY - minY : 1);
  }

  // The data's bounds, followed by the auto bounds; null without data.
  protected Rectangle2D getDataBounds()
  {
    return null;
  }

  // Draws the data; g2 is already clipped to the plot area.
  protected void paintData(Graphics2D g2, int x, int y, int w, int h)
  {
  }

  public void paint(Graphics g, int x, int y, int w, int h)
  {
    // The data's bounds are worked out only for a bound that follows them; every caller turns
    // them all off, and a signal has thousands of points to go through on each repaint.
    boolean auto = autoMinX || autoMaxX || autoMinY || autoMaxY;
    Rectangle2D bounds = auto ? getDataBounds() : null;
    if (bounds != null)
    {
      if (autoMinX) minX = (float)bounds.getMinX();
      if (autoMaxX) maxX = (float)bounds.getMaxX();
      if (autoMinY) minY = (float)bounds.getMinY();
      if (autoMaxY) maxY = (float)bounds.getMaxY();
    }
    int px = x + marginLeft, py = y + marginTop;
    int pw = w - marginLeft - marginRight, ph = h - marginTop - marginBottom;

    Graphics2D g2 = (Graphics2D)g.create();
    g2.setColor(getBackground());
    g2.fillRect(x, y, w, h);
    g2.setColor(canvasColor);
    g2.fillRect(px, py, pw, ph);

    // X marks: vertical grid lines, labels centred under the plot area, the title below them.
    g2.setFont(xLabelFont != null ? xLabelFont : getFont());
    FontMetrics fm = g2.getFontMetrics();
    for (Mark mark : marks(marksX, autoMarksX, minX, maxX))
    {
      int mx = (int)Math.round(mapX(mark.value, x, w));
      if (mx < px || mx >= px + pw) continue;
      g2.setColor(Color.LIGHT_GRAY);
      g2.drawLine(mx, py, mx, py + ph - 1);
      g2.setColor(getForeground());
      g2.drawString(mark.text, mx - fm.stringWidth(mark.text) / 2, py + ph + 1 + fm.getAscent());
    }
    if (xLabel != null)
      g2.drawString(xLabel, px + (pw - fm.stringWidth(xLabel)) / 2, y + h - fm.getDescent());

    // Y marks: horizontal grid lines, labels right-aligned in the left margin.
    g2.setFont(yLabelFont != null ? yLabelFont : getFont());
    fm = g2.getFontMetrics();
    for (Mark mark : marks(marksY, autoMarksY, minY, maxY))
    {
      int my = (int)Math.round(mapY(mark.value, y, h));
      if (my < py || my >= py + ph) continue;
      g2.setColor(Color.LIGHT_GRAY);
      g2.drawLine(px, my, px + pw - 1, my);
      g2.setColor(getForeground());
      g2.drawString(mark.text, px - 3 - fm.stringWidth(mark.text),
        my + (fm.getAscent() - fm.getDescent()) / 2);
    }

    g2.setColor(getForeground());
    g2.drawRect(px, py, pw - 1, ph - 1);
    g2.clipRect(px, py, pw, ph);
    paintData(g2, x, y, w, h);
    g2.dispose();
  }

  // With auto marks on, five evenly spaced marks from min to max stand in for the list.
  private static List<Mark> marks(Marks marks, boolean auto, float min, float max)
  {
    if (!auto) return marks;
    List<Mark> list = new ArrayList<Mark>();
    NumberFormat nf = NumberFormat.getInstance();
    nf.setMaximumFractionDigits(3);
    for (int i = 0; i <= 4; i++)
    {
      Mark mark = new Mark();
      mark.setValue(min + i * (max - min) / 4);
      mark.setText(nf.format(mark.value));
      list.add(mark);
    }
    return list;
  }

  protected void paintComponent(Graphics g)
  {
    int w = getWidth(), h = getHeight();
    paint(g, 0, 0, w, h);
    Point p = getMousePosition();
    if (p == null || p.x < marginLeft || p.x >= w - marginRight ||
      p.y < marginTop || p.y >= h - marginBottom)
      return;
    g.setColor(getForeground());
    g.drawLine(p.x, marginTop, p.x, h - marginBottom - 1);
    g.drawLine(marginLeft, p.y, w - marginRight - 1, p.y);
    CrosshairHintPaintEvent event = new CrosshairHintPaintEvent(this);
    for (CrosshairHintPaintListener l : listenerList.getListeners(CrosshairHintPaintListener.class))
      l.paint(event, g);
  }

  public void addCrosshairHintPaintListener(CrosshairHintPaintListener listener)
  {
    listenerList.add(CrosshairHintPaintListener.class, listener);
  }

  public Font getCrosshairHintFont()
  {
    return crosshairHintFont;
  }

  public Color getCrosshairHintBackgroundColor()
  {
    return crosshairHintBackgroundColor;
  }

  public void setMargins(int left, int top, int right, int bottom)
  {
    marginLeft = left;
    marginTop = top;
    marginRight = right;
    marginBottom = bottom;
  }

  public int getMarginLeft()
  {
    return marginLeft;
  }

  public void setMarginLeft(int marginLeft)
  {
    setMargins(marginLeft, marginTop, marginRight, marginBottom);
  }

  public int getMarginTop()
  {
    return marginTop;
  }

  public int getMarginRight()
  {
    return marginRight;
  }

  public int getMarginBottom()
  {
    return marginBottom;
  }

  public void setMarginBottom(int marginBottom)
  {
    setMargins(marginLeft, marginTop, marginRight, marginBottom);
  }

  public float getMinX()
  {
    return minX;
  }

  public void setMinX(float minX)
  {
    this.minX = minX;
  }

  public float getMaxX()
  {
    return maxX;
  }

  public void setMaxX(float maxX)
  {
    this.maxX = maxX;
  }

  public float getMinY()
  {
    return minY;
  }

  public void setMinY(float minY)
  {
    this.minY = minY;
  }

  public float getMaxY()
  {
    return maxY;
  }

  public void setMaxY(float maxY)
  {
    this.maxY = maxY;
  }

  public void setAutoMinX(boolean autoMinX)
  {
    this.autoMinX = autoMinX;
  }

  public void setAutoMaxX(boolean autoMaxX)
  {
    this.autoMaxX = autoMaxX;
  }

  public void setAutoMinY(boolean autoMinY)
  {
    this.autoMinY = autoMinY;
  }

  public void setAutoMaxY(boolean autoMaxY)
  {
    this.autoMaxY = autoMaxY;
  }

  public void setAutoMarksX(boolean autoMarksX)
  {
    this.autoMarksX = autoMarksX;
  }

  public void setAutoMarksY(boolean autoMarksY)
  {
    this.autoMarksY = autoMarksY;
  }

  public void setXLabel(String xLabel)
  {
    this.xLabel = xLabel;
  }

  public void setXLabelFont(Font xLabelFont)
  {
    this.xLabelFont = xLabelFont;
  }

  public void setYLabelFont(Font yLabelFont)
  {
    this.yLabelFont = yLabelFont;
  }

  public void setCanvasColor(Color canvasColor)
  {
    this.canvasColor = canvasColor;
  }

  // A grid line at a value of one axis, with its text as the label in the margin.
  public static class Mark
  {
    private float value = 0;
    private String text = "";

    public void setValue(float value)
    {
      this.value = value;
    }

    public void setText(String text)
    {
      this.text = text != null ? text : "";
    }
  }

  // The marks of one axis; changes show at the next repaint.
  public static class Marks
    extends ArrayList<Mark>
  {
    public void removeAll()
    {
      clear();
    }
  }

  // Sent while the crosshair is shown; the source is the chart.
  public static class CrosshairHintPaintEvent
    extends EventObject
  {
    public CrosshairHintPaintEvent(Chart source)
    {
      super(source);
    }
  }

  public interface CrosshairHintPaintListener
    extends EventListener
  {
    void paint(CrosshairHintPaintEvent event, Graphics g);
  }
}
