/*
 * Paints a one-pixel horizontal rule, in the owning form field's line colour, inside an empty
 * border that reserves 9 pixels below the component.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class SeparatorBorder2 extends EmptyBorder
{

    private final FormField owner;

    public SeparatorBorder2(FormField owner)
    {
        super(0, 0, 9, 0);
        this.owner = owner;
    }

    public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        Color oldColor = g.getColor();
        g.setColor(owner.lineColor);

        g.translate(x, y);        
        // The line sits 4 pixels above the bottom edge. With height 30 it is drawn at y=25, inside
        // reserved rows 21–29.
        g.drawLine(0, height - 5, width - 1, height - 5);
        g.translate(-x, -y);

        // Restores the caller's colour so later painting with this Graphics is unaffected.
        g.setColor(oldColor);
    }
}
