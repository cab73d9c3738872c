/*
 * LineBorder whose color can be changed after construction by writing its protected lineColor
 * field.
 */
package com.ixdaria.backup;

import java.awt.Color;

import javax.swing.border.LineBorder;

public class ColoredLineBorder extends LineBorder
{
    public ColoredLineBorder(Color color)
    {
        super(color);
    }

    public ColoredLineBorder(Color color, int thickness)
    {
        super(color, thickness);
    }

    public final void setLineColor(Color c)
    {
        // Only the field changes; the new color shows on the next paint.
        lineColor = c;
    }
}
