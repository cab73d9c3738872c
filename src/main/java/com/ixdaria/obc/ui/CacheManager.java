package com.ixdaria.obc.ui;

import com.ixdaria.obc.core.JobContext;

import java.io.File;

/**
 * Keeps the colour preset of the windows once read from lookandfeel.xml in the home of the
 * running client. clear (at start) and reset (after a login) drop it, so it is read again.
 */
public class CacheManager
{
	private static LoginPreset loginPreset;

	public static synchronized void clear()
	{
		loginPreset = null;
	}

	public static void reset()
	{
		clear();
	}

	/**
	 * A missing context or file, or one that can't be read, gives the default colours.
	 */
	public static synchronized LoginPreset getLoginPreset()
	{
		if (loginPreset != null)
		{
			return loginPreset;
		}
		JobContext jobContext = ProductContext.getJobContext();
		File file = (jobContext == null) ? null : new File(jobContext.getHomeDir(), "lookandfeel.xml");
		try
		{
			loginPreset = (file != null && file.exists()) ? new LoginPreset(file) : new LoginPreset();
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
			loginPreset = new LoginPreset();
		}
		return loginPreset;
	}
}
