/*
 * Draws a one-pixel frame in the owning ThemedPanel's border colour around a component, while
 * reserving the fixed insets passed at construction.
 */
package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.EmptyBorder;

class FrameBorder2
extends EmptyBorder {
    private final ThemedPanel owner;

    FrameBorder2(ThemedPanel themedPanel, int n, int n2, int n3, int n4) {
        super(n, n2, n3, n4);
        this.owner = themedPanel;
    }

    public final void paintBorder(@SuppressWarnings(value="unused") Component component, Graphics graphics, int n, int n2, int n3, int n4) {
        // Shifting the origin lets the rectangle be drawn at 0,0; both the origin and the colour
        // are restored afterwards so later painting is unaffected.
        graphics.translate(n, n2);
        Color color = graphics.getColor();
        // The theme is looked up on each paint, so a theme change shows on the next repaint.
        graphics.setColor(ThemedPanel.getTheme(this.owner).borderColor);
        graphics.drawRect(0, 0, n3 - 1, n4 - 1);
        graphics.setColor(color);
        graphics.translate(-n, -n2);
    }

    public final Insets getBorderInsets(@SuppressWarnings(value="unused") Component component, Insets insets) {
        insets.left = this.left;
        insets.top = this.top;
        insets.right = this.right;
        insets.bottom = this.bottom;
        return insets;
    }

    public final Insets getBorderInsets() {
        return new Insets(this.top, this.left, this.bottom, this.right);
    }
}
