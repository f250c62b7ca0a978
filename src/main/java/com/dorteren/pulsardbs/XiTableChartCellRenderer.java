package com.dorteren.pulsardbs;

import java.awt.Graphics;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws the number of an XiValue, a percentage from 0 to 100, as a bar across the cell.
 */
class XiTableChartCellRenderer extends DefaultTableCellRenderer
{
   private float percent = 0;

   protected void setValue(Object value)
   {
      percent = value instanceof XiValue ? ((XiValue)value).valueFloat : 0;
      setText("");
   }

   protected void paintComponent(Graphics g)
   {
      super.paintComponent(g);
      int w = (int)((getWidth() - 4) * Math.max(0, Math.min(100, percent)) / 100);
      g.setColor(getForeground());
      g.fillRect(2, 3, w, getHeight() - 6);
   }
}
