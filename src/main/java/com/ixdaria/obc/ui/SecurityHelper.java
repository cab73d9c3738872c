package com.ixdaria.obc.ui;

import java.security.SecureRandom;

/**
 * The user settings the desktop client keeps in its configuration file (the language of the
 * user interface), and the token a profile is saved to the server with.
 */
public class SecurityHelper
{
	private static final SecureRandom random = new SecureRandom();

	/**
	 * An empty or missing language leaves the current one.
	 */
	public static void applySecurity(String language)
	{
		if (language != null && !"".equals(language))
		{
			UIResources.setLanguage(language);
		}
	}

	public static String getSettings()
	{
		return UIResources.getLanguage();
	}

	public static String generateToken()
	{
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.currentTimeMillis());
	}
}
