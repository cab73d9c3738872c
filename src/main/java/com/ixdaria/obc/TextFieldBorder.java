package com.ixdaria.obc;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

/**
 * The border of a GradientTextField: a one pixel line in its border color, or its light border
 * color while it is disabled.
 */
class TextFieldBorder extends EmptyBorder
{
	private final GradientTextField field;

	TextFieldBorder(GradientTextField field, int top, int left, int bottom, int right)
	{
		super(top, left, bottom, right);
		this.field = field;
	}

	public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		g.setColor(field.isEnabled() ? field.borderColor : field.lightBorderColor);
		g.drawRect(x, y, width - 1, height - 1);
	}
}
