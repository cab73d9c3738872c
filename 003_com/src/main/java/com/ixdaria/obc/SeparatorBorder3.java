/*
 * Empty border that paints one horizontal line, ten pixels below its top, across its width in the
 * owning panel's background color.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class SeparatorBorder3 extends EmptyBorder
{
	private final EncryptionPanel owner;

	SeparatorBorder3(EncryptionPanel panel, int top, int left, int bottom, int right)
	{
		super(top, left, bottom, right);
		owner = panel;
	}

	public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		Color oldColor = g.getColor();
		
		g.setColor(owner.backgroundColor);
		g.translate(x,y);
		g.drawLine(0,10,width-1,10);
		// Undoing the translation and the color leaves the shared Graphics as the rest of the
		// painting expects it.
		g.translate(-x,-y);
		g.setColor(oldColor);
	}
}
