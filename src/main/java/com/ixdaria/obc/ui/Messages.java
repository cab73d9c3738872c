/*
 * Exposes UIResources' one message bundle under six alias fields and forwards language reads and
 * writes to UIResources, so every caller shares one bundle and one language setting.
 */
package com.ixdaria.obc.ui;

import com.ixdaria.backup.LocalizedResources;

/**
 * The ObcUIRes message bundle of the UI, under the names its callers use.
 */
public class Messages
{
	/**
	 * Static finals read once at class initialisation: each holds whatever UIResources.resources
	 * referred to then.
	 */
	public static final LocalizedResources bundle = UIResources.resources;
	public static final LocalizedResources messages = UIResources.resources;
	public static final LocalizedResources resources = UIResources.resources;
	public static final LocalizedResources instance = UIResources.resources;
	public static final LocalizedResources BUNDLE = UIResources.resources;
	public static final LocalizedResources INSTANCE = UIResources.resources;

	public static String getLanguage()
	{
		return UIResources.getLanguage();
	}

	public static void setLanguage(String language)
	{
		UIResources.setLanguage(language);
	}
}
