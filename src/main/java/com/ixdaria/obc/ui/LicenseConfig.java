package com.ixdaria.obc.ui;

import com.ixdaria.backup.XmlSettings;
import com.ixdaria.obc.core.JobContext;

import java.util.Vector;

/**
 * What the custom settings of the installation let the windows show. custom.xml holds the
 * language switch and the server the installation is made for (online mode: the trial sign-up
 * asks that server at once); the other flags have no setting there and keep the plain client: no
 * domain field, no simple mode, and unknown (null) licence types.
 */
public class LicenseConfig
{
	private static XmlSettings getCustomConfig()
	{
		JobContext jobContext = ProductContext.getJobContext();
		return (jobContext == null) ? null : jobContext.getCustomConfig();
	}

	public static boolean isLanguageHidden()
	{
		XmlSettings settings = getCustomConfig();
		return settings != null && settings.isLanguageHidden();
	}

	/**
	 * A hidden language can't be changed either.
	 */
	public static boolean isLanguageLocked()
	{
		return isLanguageHidden();
	}

	public static boolean isDomainEnabled()
	{
		return false;
	}

	public static boolean isSimpleMode()
	{
		return false;
	}

	public static boolean isOnlineMode()
	{
		XmlSettings settings = getCustomConfig();
		return settings != null && settings.getHost() != null && !"".equals(settings.getHost());
	}

	public static Vector getLicenseTypes()
	{
		return null;
	}
}
