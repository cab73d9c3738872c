/*
 * A non-opaque JPanel that paints inside its border insets. It first draws a flat fill over the
 * whole inner area, then a vertical gradient over the lower half. Its preferred height is fixed by
 * preferredHeight.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.border.Border;

public class GradientPanel4 extends JPanel
{
	protected Color fillColor = ColorUtil.parseColor("E7E7E7");
	protected Color gradientStartColor = ColorUtil.parseColor("DCDCDC");
	protected Color gradientEndColor = ColorUtil.parseColor("EEEEEE");

	/**
	 * Replaces the inherited preferred height whenever it is positive; zero or a negative value
	 * keeps the height from super.getPreferredSize().
	 */
	protected int preferredHeight = 18;

	/**
	 * Constructs an instance.
	 */
	public GradientPanel4()
	{
		super();
		this.initPanel();
	}

	private final void initPanel()
	{
		try
		{
			// Not opaque, so the super.paintComponent call at the end of painting does not fill
			// the background over the custom fill and gradient.
			this.configureOpaque();
			this.loadColors();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private final void configureOpaque()
	{
		this.setOpaque(false);
	}

	private final void loadColors()
	{
		this.fillColor = ColorUtil.parseColor("E7E7E7");
		this.gradientStartColor = ColorUtil.parseColor("DCDCDC");
		this.gradientEndColor = ColorUtil.parseColor("EEEEEE");
	}

	public final Dimension getPreferredSize()
	{
		Dimension lcSize = super.getPreferredSize();
		if (preferredHeight > 0)
		{
			lcSize.height = preferredHeight;
		}
		return lcSize;
	}

	public final void setPreferredHeight(int height)
	{
		preferredHeight = height;
	}

	protected final void paintComponent(Graphics g)
	{
		Graphics2D g2d = (Graphics2D)g;

		int dx1 = 0;
		int dy1 = 0;
		int w = this.getWidth();
		int h = this.getHeight();

		Border lcBorder = this.getBorder();

		if (lcBorder != null)
		{
			Insets lcInsets = lcBorder.getBorderInsets(this);
			dx1 = lcInsets.left;
			dy1 = lcInsets.top;
			w -= (lcInsets.left+lcInsets.right);
			h -= (lcInsets.top+lcInsets.bottom);
		}

		// Example: with no border and a height of 18, lih2 is 9, so the gradient runs from y 9 to
		// y 17 and fills 9 rows. With a height of 1, lih2 is 0 and only the flat fill is drawn.
		int lih2 = h/2;

		// Shifts the origin to the inset corner so the fills can use 0-based coordinates. The
		// shift is undone before super.paintComponent so it paints in the component's own
		// coordinates.
		g2d.translate(dx1,dy1);

		g2d.setColor(this.fillColor);
		g2d.fillRect(0,0,w,h);

		if (lih2 > 0)
		{
			// vertical gradient over the lower half
			g2d.setPaint(new GradientPaint(0f,lih2,
										this.gradientStartColor,
										0f,h-1,
										this.gradientEndColor,
										false));
			g2d.fillRect(0,lih2,w,h-lih2);
		}

		g2d.translate(-dx1,-dy1);
		super.paintComponent(g);
	}
}
