/*
 * Draws a one-pixel rectangle around a component in its owning StyledScrollPane's border colour,
 * while the EmptyBorder insets from the constructor reserve the space around the content.
 */
package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class ColorFrameBorder
    extends EmptyBorder
{
    ColorFrameBorder(StyledScrollPane owner,
        int top,
        int left,
        int bottom,
        int right)
    {
        super(top, left, bottom, right);
        this.owner = owner;
    }

    public final void paintBorder(Component c,
        Graphics g,
        int x,
        int y,
        int width,
        int height)
    {
        Color oldColor = g.getColor();

        // The colour is read from the owner at each paint, so a changed borderColor appears on the
        // next repaint.
        g.setColor( this.owner.borderColor );
        g.translate(x, y);
        // Using width - 1 and height - 1 keeps the right and bottom edges inside the area, because
        // drawRect covers width + 1 by height + 1 pixels.
        g.drawRect(0, 0, width - 1, height - 1);
        g.translate(-x, -y);
        g.setColor(oldColor);

        return;
    }

    private final StyledScrollPane owner;
}
