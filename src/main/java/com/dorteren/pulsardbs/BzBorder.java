/*
 * Paints a Swing bevel around a component and reserves extra transparent space inside it; the
 * outer type picks raised, lowered or no bevel, and the inner width only widens the insets.
 */
package com.dorteren.pulsardbs;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 * A bevel (outer bevel type 1 raised, 2 lowered, 0 none) with an empty inner border inside it.
 */
class BzBorder
    implements Border
{
    private int outerBevelType = 1;
    private int innerBorderWidth = 0;

    public void setOuterBevelType(int outerBevelType)
    {
        this.outerBevelType = outerBevelType;
    }

    public void setInnerBorderWidth(int innerBorderWidth)
    {
        this.innerBorderWidth = innerBorderWidth;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        // Any value other than 0 and 2 paints a raised bevel, and the inner width is never
        // painted.
        if (outerBevelType != 0)
            new BevelBorder(outerBevelType == 2 ? BevelBorder.LOWERED : BevelBorder.RAISED)
                .paintBorder(c, g, x, y, width, height);
    }

    public Insets getBorderInsets(Component c)
    {
        // The 2 matches the bevel's two-pixel edge, so type 1 with inner width 3 gives 5 on each
        // side.
        int width = (outerBevelType != 0 ? 2 : 0) + innerBorderWidth;
        return new Insets(width, width, width, width);
    }

    public boolean isBorderOpaque()
    {
        return false;
    }
}
