/*
 * An empty border that also paints a one-pixel rectangle around its area, in the owning
 * OutlineComponent's outlineColor, read at paint time.
 */
package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class OutlineBorder extends EmptyBorder
{
    private final OutlineComponent parent;

    OutlineBorder(OutlineComponent parent, int top, int left, int bottom, int right)
    {
        super(top, left, bottom, right);
        this.parent = parent;
    }

    public final void paintBorder(Component component, Graphics graphics, int x, int y, int width, int height)
    {
        Color color = graphics.getColor();

        graphics.setColor(parent.outlineColor);
        graphics.translate(x, y);
        // Width and height minus one keep the right and bottom edges inside the area. The
        // translation and color are restored afterwards so later painting is unaffected.
        graphics.drawRect(0, 0, width - 1, height - 1);
        graphics.translate(-x, -y);
        graphics.setColor(color);
    }
}
