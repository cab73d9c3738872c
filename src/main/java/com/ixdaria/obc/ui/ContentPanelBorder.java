package com.ixdaria.obc.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

/**
 * The registration wizard's content border: its insets, with a line of the wizard's content
 * border colour around them.
 */
class ContentPanelBorder extends EmptyBorder
{
	private final JRegistrationWizard wizard;

	ContentPanelBorder(JRegistrationWizard wizard, int top, int left, int bottom, int right)
	{
		super(top, left, bottom, right);
		this.wizard = wizard;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		Color oldColor = g.getColor();
		g.setColor(wizard.contentBorderColor);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(oldColor);
	}
}
