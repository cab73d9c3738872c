/*
 * Empty border with a 9-pixel bottom inset in which it draws a one-pixel line in the owning
 * panel's separator color.
 */
package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

/**
 * Handle screen separator lines
 */
class SeparatorBorder extends EmptyBorder
{
    private final ScheduleSettingsPanel panel;

    /* CONSTRUCTOR */

    public SeparatorBorder(ScheduleSettingsPanel owner)
    {
        super(0, 0, 9, 0);
        panel = owner;
    }

    /* METHODS */

    public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        Color oldColor = g.getColor();
        g.setColor(this.panel.separatorColor);

    	// Draw seperator line.
		g.translate(x, y);
		// The line sits 5 pixels above the bottom edge, e.g. at y 45 for height 50, inside the
		// bottom inset.
		g.drawLine(0, height - 5, width - 1, height - 5);

        // Restore initial configuration
        g.translate(-x, -y);
        g.setColor(oldColor);
    }
}
