package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class LeftLineBorder2 extends EmptyBorder
{
    private final CellRendererPanel owner;

    /**
     * Constructor
     * @param outer GridPanel supplying the line color
     * @param top int
     * @param left int
     * @param bottom int
     * @param right int
     */
    LeftLineBorder2(CellRendererPanel outer, int top, int left, int bottom, int right)
    {
        super(top, left, bottom, right);
        owner = outer;
    }

    /**
     * Paint the border at specific location
     *
     * @param c Component
     * @param g Graphics
     * @param x int
     * @param y int
     * @param width int
     * @param height int
     */
    public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        Color old = g.getColor();
        // Draws only a one-pixel vertical line on the left edge in the owner's grid color; the
        // inset sides stay empty.
        g.setColor(owner.gridColor);
        g.translate(x, y);
        // height - 1 keeps the line inside the last row of the area.
        g.drawLine(0, 0, 0, height - 1);
        // Translation and color are restored so later painting is unaffected.
        g.translate(-x, -y);
        g.setColor(old);
    }
}
