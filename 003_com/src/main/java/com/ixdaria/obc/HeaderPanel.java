/*
 * Header strip with a fixed preferred height of 28 pixels, painted in the ActionPanel's background
 * color with a bottom line in its selected color.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

class HeaderPanel extends JPanel
{
    private final ActionPanel theme;

    HeaderPanel(ActionPanel theme)
    {
        this.theme = theme;
    }

    public final Dimension getPreferredSize()
    {
        Dimension prefSize = super.getPreferredSize();
        prefSize.height = 28;
        return prefSize;
    }

    protected final void paintComponent(Graphics g)
    {
        int width = getWidth();
        int height = getHeight();
        Color oldColor = g.getColor();
        g.setColor(theme.backgroundColor);
        // The fill starts one pixel in and stops 6 pixels short of the right edge: at width 100 it
        // covers x 1 to 93, the same span as the bottom line.
        g.fillRect(1, 0, width - 7, height - 1);
        g.setColor(theme.selectedColor);
        g.drawLine(1, height - 1, width - 7, height - 1);
        g.setColor(oldColor);
        super.paintComponent(g);
    }
}
