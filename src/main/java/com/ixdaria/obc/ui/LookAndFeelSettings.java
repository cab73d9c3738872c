package com.ixdaria.obc.ui;

import javax.swing.UIManager;

/**
 * The look and feel the client starts with where the Windows one is not used: the cross-platform
 * look and feel of Swing.
 */
public class LookAndFeelSettings
{
	public static String getLookAndFeel()
	{
		return UIManager.getCrossPlatformLookAndFeelClassName();
	}

	/**
	 * If the look and feel can't be set, the current one stays.
	 */
	public static void apply(String className)
	{
		try
		{
			UIManager.setLookAndFeel(className);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
