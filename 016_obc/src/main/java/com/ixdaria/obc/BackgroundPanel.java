/*
 * Paints the owning BaseDialog's backgroundColor as an inset rectangle before the normal panel
 * painting, reading the color from the owner on every repaint so a change shows on the next paint.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

class BackgroundPanel extends JPanel
{
    private final BaseDialog owner;

    BackgroundPanel(BaseDialog owner)
    {
        this.owner = owner;
    }

    protected final void paintComponent(Graphics g)
    {
        if (owner.backgroundColor != null)
        {
            Rectangle rect = new Rectangle(0, 0, getWidth(), getHeight());
            Color color = g.getColor();
            g.translate(rect.x, rect.y);
            g.setColor(owner.backgroundColor);
            // Inset 8 pixels on the left, right and top but flush with the bottom: a 200x100 panel
            // gets a fill from x 8 to 192 and y 8 to 100.
            g.fillRect(8, 8, rect.width - 16, rect.height - 8);
            g.translate(-rect.x, -rect.y);
            // Puts back the caller's color so super.paintComponent and later painting are not
            // affected.
            g.setColor(color);
        }
        super.paintComponent(g);
    }
}
