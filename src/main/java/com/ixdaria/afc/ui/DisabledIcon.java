/*
 * Wraps an icon and paints a gray copy of it in its place, reporting the wrapped icon's size; the
 * gray image is made on the first paint and reused after that.
 */
package com.ixdaria.afc.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.GrayFilter;
import javax.swing.Icon;

/**
 * The grayed form of an icon, as a disabled item shows it.
 */
public class DisabledIcon implements Icon
{
	private final Icon icon;

	private Image grayImage;

	public DisabledIcon(Icon icon)
	{
		this.icon = icon;
	}

	public int getIconWidth()
	{
		return icon.getIconWidth();
	}

	public int getIconHeight()
	{
		return icon.getIconHeight();
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		if (grayImage == null)
		{
			// Math.max keeps the buffer at least 1 by 1, since BufferedImage rejects a width or
			// height of zero.
			BufferedImage image = new BufferedImage(Math.max(1, getIconWidth()), Math.max(1, getIconHeight()), BufferedImage.TYPE_INT_ARGB);
			Graphics ig = image.createGraphics();
			icon.paintIcon(c, ig, 0, 0);
			ig.dispose();
			grayImage = GrayFilter.createDisabledImage(image);
		}
		g.drawImage(grayImage, x, y, c);
	}
}
