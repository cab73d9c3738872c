package com.ixdaria.obc;

import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.ui.AppBranding;

import java.awt.Image;

/**
 * The name, logo and window icon of the client as the screens of this package ask for them (see
 * AppBranding), with the Windows native helper and the date pattern of the file lists.
 */
public class AppInfo extends AppBranding
{
	public static final AppInfo instance = new AppInfo();

	private static WindowsUtil windowsUtil;
	private static boolean windowsUtilTried = false;

	public static Image getWindowImage()
	{
		return getAppIcon();
	}

	public static String getDateFormat()
	{
		return "yyyy-MM-dd HH:mm";
	}

	/**
	 * Null where the native library can't be loaded (any system but Windows).
	 */
	public static synchronized WindowsUtil getWindowsUtil()
	{
		if (!windowsUtilTried)
		{
			windowsUtilTried = true;
			try
			{
				windowsUtil = new WindowsUtil();
			}
			catch (Throwable e)
			{
				windowsUtil = null;
			}
		}
		return windowsUtil;
	}

	/**
	 * Readies the native helper once the login has been checked.
	 */
	public void initialize()
	{
		getWindowsUtil();
	}
}
