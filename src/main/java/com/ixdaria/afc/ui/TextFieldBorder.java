package com.ixdaria.afc.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

/**
 * The border of JIxdariaTextField: a one pixel line in the field's border color (its disabled
 * color when disabled) and, while the mouse is over the field, an inner line in its rollover color.
 */
public class TextFieldBorder extends EmptyBorder
{
	private final JIxdariaTextField field;

	public TextFieldBorder(JIxdariaTextField field, int top, int left, int bottom, int right)
	{
		super(top, left, bottom, right);
		this.field = field;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		g.setColor(field.isEnabled() ? field.borderColor : field.disabledBorderColor);
		g.drawRect(x, y, width - 1, height - 1);
		if (field.interactive)
		{
			g.setColor(field.rolloverInnerBorderColor);
			g.drawRect(x + 1, y + 1, width - 3, height - 3);
		}
	}
}
