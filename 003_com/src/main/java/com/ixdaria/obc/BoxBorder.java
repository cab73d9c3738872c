/*
 * Draws a one-pixel outline in the owning settings panel's borderColor, while EmptyBorder's insets
 * keep the padding.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class BoxBorder extends EmptyBorder
{
    private final CdpSettingsPanel owner;

    BoxBorder(CdpSettingsPanel owner, int top, int left, int bottom, int right)
    {
        super(top, left, bottom, right);
        this.owner = owner;
    }

    /**
     * Uses width - 1 and height - 1 because drawRect covers one pixel more than its size. The
     * previous color and origin are restored so later painting is unaffected.
     */
    public final void paintBorder(Component component, Graphics graphics, int x, int y, int width, int height)
    {
        Color color = graphics.getColor();
        graphics.setColor(owner.borderColor);

        graphics.translate(x, y);
        graphics.drawRect(0, 0, width - 1, height - 1);
        graphics.translate(-x, -y);
        graphics.setColor(color);
    }
}
