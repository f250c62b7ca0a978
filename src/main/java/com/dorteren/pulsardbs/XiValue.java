package com.dorteren.pulsardbs;

/**
 * A cell of the point table: the text shown, and the number the chart column draws.
 */
class XiValue
{
   public String valueString = "";
   public float valueFloat = 0;
}
