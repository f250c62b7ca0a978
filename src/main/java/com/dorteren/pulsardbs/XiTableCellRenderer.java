package com.dorteren.pulsardbs;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows the text of an XiValue.
 */
class XiTableCellRenderer extends DefaultTableCellRenderer
{
   protected void setValue(Object value)
   {
      setText(value instanceof XiValue ? ((XiValue)value).valueString : "");
   }
}
