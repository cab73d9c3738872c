package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

/**
 * The border of a GradientTableHeader: a line in the header's border color along its bottom edge.
 */
class BottomLineBorder3 extends EmptyBorder
{
    private final GradientTableHeader owner;

    BottomLineBorder3(GradientTableHeader owner, int top, int left, int bottom, int right)
    {
        super(top, left, bottom, right);
        this.owner = owner;
    }

    public final void paintBorder(Component component, Graphics g, int x, int y, int width, int height)
    {
        Color oldColor = g.getColor();
        g.setColor(this.owner.borderColor);
        g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        g.setColor(oldColor);
    }
}
