package com.ixdaria.backup;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * Placing windows on the screen.
 */
public class ScreenUtil
{
	/**
	 * Moves the window to the middle of the screen; a window larger than the screen is placed at
	 * its top left corner.
	 */
	public static void centerWindow(Window window)
	{
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = window.getSize();
		window.setLocation(Math.max(0, (screen.width - size.width) / 2), Math.max(0, (screen.height - size.height) / 2));
	}
}
