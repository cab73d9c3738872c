/*
 * Draws a one-pixel line along the bottom edge in the panel's background colour, while EmptyBorder
 * supplies the margins that reserve room around the component.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class BottomLineBorder2 extends EmptyBorder
{
    private final ShortcutButtonPanel scheme;

    BottomLineBorder2(ShortcutButtonPanel scheme, int topMargin, int leftMargin, int bottomMargin, int rightMargin)
    {
        super(topMargin, leftMargin, bottomMargin, rightMargin);
        this.scheme = scheme;
    }

    public final void paintBorder(final Component component, final Graphics g, final int x, final int y, final int width, final int height)
    {
        // The colour is read from the panel on every paint, and the caller's colour and origin are
        // restored afterwards so the shared Graphics is unchanged.
        final Color color = g.getColor();
        g.setColor(scheme.backgroundColor);
        g.translate(x, y);
        g.drawLine(0, height - 1, width - 1, height - 1);
        g.translate(-x, -y);
        g.setColor(color);
    }
}
