/*
 * Keeps EmptyBorder's insets but outlines the component in the shadow color of a
 * ScrollingLabelPanel.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

/**
 * An empty border that draws a one-pixel rectangle in the panel's shadow color.
 */
class ColoredBorder
    extends EmptyBorder
{
    private final ScrollingLabelPanel theme;

    ColoredBorder(ScrollingLabelPanel theme, int top, int left, int bottom, int right)
    {
        super(top, left, bottom, right);
        this.theme = theme;
    }

    public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        Color oldColor = g.getColor();

        g.translate(x, y);
        // The color is read on every paint, so a change to the panel's shadowColor shows on the
        // next repaint.
        g.setColor(theme.shadowColor);
        // Subtracting one keeps the outline inside the area: a 100x20 component gets a rectangle
        // from (0,0) to (99,19).
        g.drawRect(0, 0, width - 1, height - 1);

        // Undoing the translation and the color leaves the Graphics as it was for whatever paints
        // after the border.
        g.translate(-x, -y);
        g.setColor(oldColor);
    }
}
