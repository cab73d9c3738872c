package com.ixdaria.obc.ui.component.panel.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

/**
 * Empty border with a horizontal line at y=10 across its width, in the editor's border colour.
 */
class CustomPanelBorder extends EmptyBorder
{
	private final JOBMEncryptionEditor owner;

	CustomPanelBorder(JOBMEncryptionEditor owner, int top, int left, int bottom, int right)
	{
		super(top, left, bottom, right);
		this.owner = owner;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		Color oldColor = g.getColor();
		g.setColor(owner.customBorderColor);
		g.drawLine(x, y + 10, x + width - 1, y + 10);
		g.setColor(oldColor);
	}
}
