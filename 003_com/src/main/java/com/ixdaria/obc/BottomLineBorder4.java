/*
 * Swing border that keeps the given empty insets and draws a single one-pixel line along the
 * bottom edge in the owning panel's borderColor.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class BottomLineBorder4 extends EmptyBorder
{
	private final ItemBrowserPanel owner;

	BottomLineBorder4(ItemBrowserPanel owner, int space0, int space1, int space2, int space3)
	{
		super(space0, space1, space2, space3);
		this.owner = owner;
	}

	public final void paintBorder(Component component, Graphics graphics, int x, int y, int width, int height) {
		Color color = graphics.getColor();
		// Translating gives component-relative coordinates; the translation and the caller's color
		// are restored afterwards so later painting is unaffected.
		graphics.translate(x, y);
		graphics.setColor(this.owner.borderColor);
		graphics.drawLine(0, height - 1, width - 1, height - 1);
		graphics.translate(-x, -y);
		graphics.setColor(color);
	}
}
