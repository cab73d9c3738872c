/*
 * Empty border that also paints a one-pixel outline in the owning outline panel's border color. It
 * keeps the insets given at construction.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.EmptyBorder;

class OutlineBorder3 extends EmptyBorder {
    private final OutlinePanel owner;

    OutlineBorder3(OutlinePanel owner, int top, int left, int bottom, int right) {
        super(top, left, bottom, right);
        this.owner = owner;
    }

    public final void paintBorder(Component c, Graphics g, int _x, int _y, final int width, final int height) {
        // Translating first lets the rectangle be drawn from the origin. The color and the
        // translation are restored afterwards, so later painting with this Graphics is unaffected.
        g.translate(_x, _y);
        Color current = g.getColor();
        g.setColor(OutlinePanel.getColorScheme(owner).borderColor);
        // Subtracting one keeps the right and bottom edges inside the painted area.
        g.drawRect(0, 0, width - 1, height - 1);
        g.setColor(current);
        g.translate(-_x, -_y);
    }

    public final Insets getBorderInsets(final Component c, final Insets insets) {
        insets.left = left;
        insets.top = top;
        insets.right = right;
        insets.bottom = bottom;
        return insets;
    }

    public final Insets getBorderInsets() {
        return new Insets(top, left, bottom, right);
    }
}
