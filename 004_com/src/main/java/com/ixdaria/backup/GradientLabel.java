/*
 * A label that paints its own background before drawing its text and icon: a solid fill over the
 * whole area, then a vertical gradient over the lower half. An optional fixed height overrides
 * only the height of the preferred size.
 */
package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

public class GradientLabel extends JLabel
{
	protected Color backgroundColor = ColorUtil.fromHex("E7E7E7");
	protected Color gradientTop = ColorUtil.fromHex("DCDCDC");
	protected Color gradientBottom = ColorUtil.fromHex("EEEEEE");

	/**
	 * -1 means no fixed height; any other value, including 0 or a negative one, replaces the
	 * preferred height.
	 */
	protected int fixedHeight = -1;

	public GradientLabel()
	{
		super();
		init();
	}

	private final void init()
	{
		try
		{
			// Kept non-opaque so the superclass paint at the end does not fill over the background
			// painted here.
			setOpaque(false);
			resetColors();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private final void resetColors()
	{
		backgroundColor = ColorUtil.fromHex("E7E7E7");
		gradientTop = ColorUtil.fromHex("DCDCDC");
		gradientBottom = ColorUtil.fromHex("EEEEEE");
	}

	public final Dimension getPreferredSize()
	{
		Dimension dim = super.getPreferredSize();
		if(fixedHeight != -1)
		{
			dim.height = fixedHeight;
		}
		return dim;
	}

	public final void setFixedHeight(int height)
	{
		fixedHeight = height;
	}

	protected final void paintComponent(Graphics g)
	{
		Graphics2D g2d = (Graphics2D) g;

		int width = getWidth();
		int height = getHeight();
		// Example: height 21 gives splitLine 10, so the gradient spans rows 10 to 20; a height
		// below 2 gives 0 and the gradient is skipped.
		int splitLine = height / 2;

		g2d.setColor(backgroundColor);
		g2d.fillRect(0, 0, width, height);

		if(splitLine > 0)
		{
			GradientPaint gp = new GradientPaint(0, splitLine, gradientTop, 0, height - 1, gradientBottom, false);
			g2d.setPaint(gp);
			g2d.fillRect(0, splitLine, width, height - splitLine);
		}

		// Called last so the text and icon are drawn on top of the painted background.
		super.paintComponent(g);
	}
}
