/*
 * Keeps the insets of an EmptyBorder but paints a one-pixel vertical line at the left edge, in the
 * owner renderer's border color.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class LeftLineBorder extends EmptyBorder {
	private final BorderedCellRenderer owner;

	LeftLineBorder(BorderedCellRenderer owner, int top, int left, int bottom, int right) {
		super(top, left, bottom, right);
		this.owner = owner;
	}

	public final void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		Color old = g.getColor();
		g.setColor(this.owner.borderColor);
		g.translate(x, y);
		// For a cell 20 pixels high, the line runs from y 1 to y 17, which leaves a gap at the top
		// and bottom.
		g.drawLine(0, 1, 0, h - 3);
		g.translate(-x, -y);
		g.setColor(old);
	}
}
