package com.ixdaria.obc;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JPanel;

class GradientPanel extends JPanel
{
    private final AboutDialog theme;

    GradientPanel(AboutDialog theme)
    {
        this.theme = theme;
    }

    protected final void paintComponent(Graphics g)
    {
        Graphics2D g2D = (Graphics2D)g;
        Color oldColor = g2D.getColor();
        Rectangle bounds = this.getBounds();
        int height = bounds.height - 1;
        // The translation is reversed before super.paintComponent, so the later painting is not
        // offset.
        g2D.translate(bounds.x,bounds.y);

        /* vertical gradient from y = 68 down to the bottom edge */
        GradientPaint gradient = new GradientPaint(0, 68, theme.panelColor, 0, height, theme.lightColor, false);
        // The gradient is not cyclic: rows above y 68 are filled with panelColor, and the bottom row
        // is lightColor.
        g2D.setPaint(gradient);
        g2D.fillRect(0, 0, bounds.width, bounds.height);

        g2D.translate(-bounds.x,-bounds.y);
        // On Graphics2D, setColor also replaces the gradient paint, so super.paintComponent starts
        // with the original color.
        g2D.setColor(oldColor);
        super.paintComponent(g);
    }
}
