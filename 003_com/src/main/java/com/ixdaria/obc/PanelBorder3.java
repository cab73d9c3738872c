/*
 * Empty border that also draws an outline in the style's border color. The top line sits 3 pixels
 * down, and the left edge is drawn and given a left inset only while the style's showHeader flag
 * is set.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.EmptyBorder;

class PanelBorder3 extends EmptyBorder 
{
	private final HeaderPanel2 style;

	PanelBorder3 (HeaderPanel2 panelStyle, 
			int topMargin, 
			int leftMargin, 
			int bottomMargin, 
			int rightMargin)
	{
		super (topMargin, leftMargin, bottomMargin, rightMargin);

		style = panelStyle;
	}

	public final void paintBorder (Component c, Graphics g, int x, int y, int width, int height)
	{
		Color saved = g.getColor ();

		// The translate is undone and the color restored afterwards, so the Graphics is left as it
		// was received.
		g.translate (x, y);

		g.setColor (style.borderColor);
		// With a height of 20, the top line is at y=3, and the side edges run from y=3 to y=19.
		g.drawLine (0, 3, width - 1, 3);

		if (style.showHeader) 
		{
                g.drawLine (0, 3, 0, height - 1);
		}

		g.drawLine (0, height - 1, width - 1, height - 1);
		g.drawLine (width - 1, 3, width - 1, height - 1);

		g.translate (-x, -y);

		g.setColor (saved);
	}

	public final Insets getBorderInsets (Component c, Insets insets)
	{
		if (style.showHeader) 
		{
                insets.left = this.left;
		}
		else 
		{
			insets.left = 0;
		}

		insets.top = this.top;
		insets.right = this.right;
		insets.bottom = this.bottom;

		return insets;
	}

	/**
	 * Applies the same left-inset rule as the two-argument form but returns a new Insets.
	 */
	public final Insets getBorderInsets ()
	{
		int leftMargin;

		if (style.showHeader) 
		{
                leftMargin = left;
		}
		else        
		    leftMargin = 0;

		return new Insets (top, leftMargin, bottom, right);
	}
}
