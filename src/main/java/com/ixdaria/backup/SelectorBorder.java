package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

/**
 * The border of a MonthlyDaySelector: a thin grey outline with room for it inside.
 */
class SelectorBorder extends EmptyBorder
{
    private final Color lineColor = new Color(0xB1B1B1);

    SelectorBorder()
    {
        super(4, 4, 4, 4);
    }

    public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        Color oldColor = g.getColor();
        g.setColor(lineColor);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(oldColor);
    }
}
