package com.ixdaria.obc.ui;

import com.ixdaria.afc.util.ProgressHandler;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.AppInfo;

import java.awt.Font;
import java.util.Locale;

/**
 * What the client's windows show things with: the font, the title, the date formats and locale,
 * and the Windows helper (null on any other system); the name, logo and window icon are those of
 * AppBranding.
 */
public class FontDefaults extends AppBranding
{
	public static final boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.ui.debug"));

	public static final Font DEFAULT_FONT = Fonts.DEFAULT;

	public static final Font defaultFont = DEFAULT_FONT;

	private static ProgressHandler progressHandler;

	public static String getTitle()
	{
		return getProductName();
	}

	public static Locale getLocale()
	{
		return Locale.getDefault();
	}

	public static String getDateFormat()
	{
		return "yyyy-MM-dd";
	}

	public static String getDateTimeFormat()
	{
		return "yyyy-MM-dd HH:mm";
	}

	public static String getDateTimePattern()
	{
		return getDateTimeFormat();
	}

	public static synchronized ProgressHandler getProgressHandler()
	{
		if (progressHandler == null && ProgressHandler.nativeSupported)
		{
			progressHandler = new ProgressHandler();
		}
		return progressHandler;
	}

	public static WindowsUtil getWindowsUtil()
	{
		return AppInfo.getWindowsUtil();
	}
}
