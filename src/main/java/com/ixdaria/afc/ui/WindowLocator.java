package com.ixdaria.afc.ui;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

/**
 * Places a window in the middle of the usable screen area, moved by the given offsets: the first
 * moves it down (up when negative), the second to the right. A window that would leave the area
 * is pushed back to its top left corner.
 */
public class WindowLocator
{
	public static void locate(Window window, int verticalOffset, int horizontalOffset)
	{
		Rectangle area = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		int x = area.x + (area.width - window.getWidth()) / 2 + horizontalOffset;
		int y = area.y + (area.height - window.getHeight()) / 2 + verticalOffset;
		window.setLocation(Math.max(area.x, x), Math.max(area.y, y));
	}
}
