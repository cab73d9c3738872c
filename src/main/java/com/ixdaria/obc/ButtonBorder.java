package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JButton;
import javax.swing.border.EmptyBorder;

/**
 * The border of a styled arrow button: its insets, and a line on its left that parts it from the
 * value beside it, grey while the button is enabled and lighter when it is not.
 */
class ButtonBorder extends EmptyBorder
{
	private final JButton owner;

	ButtonBorder(JButton owner, int top, int left, int bottom, int right)
	{
		super(top, left, bottom, right);
		this.owner = owner;
	}

	public void paintBorder(Component component, Graphics g, int x, int y, int width, int height)
	{
		Color color = g.getColor();
		g.setColor(ColorUtil.fromHex(owner.isEnabled() ? "B1B1B1" : "D3D3D3"));
		g.drawLine(x, y, x, y + height - 1);
		g.setColor(color);
	}
}
