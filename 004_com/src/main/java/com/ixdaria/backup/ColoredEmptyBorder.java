/*
 * Empty border with the given insets that draws one line along its bottom pixel row in the owning
 * LogViewerDialog's header colour, then restores the colour and origin.
 */
package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class ColoredEmptyBorder extends EmptyBorder
{

    ColoredEmptyBorder(LogViewerDialog logviewerdialog, int i, int j, int k, int l)
    {
        super(i, j, k, l);
        owner = logviewerdialog;
    }

    public final void paintBorder(Component component, Graphics g, int i, int j, int k, int l)
    {
        Color color = g.getColor();
        g.setColor(owner.headerColor);
        g.translate(i, j);
        // For a 100 by 20 area the line runs from (0,19) to (99,19).
        g.drawLine(0, l - 1, k - 1, l - 1);
        g.translate(-i, -j);
        g.setColor(color);
    }

    private final LogViewerDialog owner;
}
