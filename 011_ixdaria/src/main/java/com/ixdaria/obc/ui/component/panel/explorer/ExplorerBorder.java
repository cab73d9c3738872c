/*
 * Keeps EmptyBorder's insets but paints only a one-pixel line, in the explorer's
 * explorerBorderColor, along the bottom edge.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

/**
 * Border for JFileExplorer that draws a single line along its bottom edge.
 */
class ExplorerBorder extends EmptyBorder {

    private final JFileExplorer explorer;

    ExplorerBorder(JFileExplorer explorer, int top, int left, int bottom, int right) {
        super(top, left, bottom, right);
        this.explorer = explorer;
    }

    public void paintBorder(Component component, Graphics g, int x, int y, int w, int h) {
        Color gColor = g.getColor();
        g.translate(x, y);
        g.setColor(explorer.explorerBorderColor);
        g.drawLine(0, h - 1, w - 1, h - 1);
        // Undoes the translation and restores the caller's color, so later painting with the same
        // Graphics is unaffected.
        g.translate(-x, -y);
        g.setColor(gColor);
    }
}
