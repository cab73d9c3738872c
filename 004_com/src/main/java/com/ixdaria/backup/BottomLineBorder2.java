package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class BottomLineBorder2 extends EmptyBorder
{
    private final RetentionPolicyPanel owner;

    public BottomLineBorder2(RetentionPolicyPanel owner)
    {
        super(0, 0, 9, 0);

        this.owner = owner;
    }

    public final void paintBorder(Component component, Graphics g, int x, int y, int width, int height)
    {
        // The previous colour is saved and restored so that later painting with the same Graphics
        // is not tinted.
        Color oldColor = g.getColor();

        g.setColor(this.owner.backgroundColor);
        // Translating makes the line coordinates relative to the border's origin; the next
        // translate undoes it.
        g.translate(x, y);
        g.drawLine(0, height - 5, width - 1, height - 5);
        g.translate(-x, -y);

        g.setColor(oldColor);
    }
}
