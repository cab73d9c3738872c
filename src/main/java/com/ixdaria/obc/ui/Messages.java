package com.ixdaria.obc.ui;

import com.ixdaria.backup.UIResourceBase;

/**
 * The ObcUIRes message bundle of the UI, under the names its callers use.
 */
public class Messages
{
	public static final UIResourceBase bundle = UIResources.resources;
	public static final UIResourceBase messages = UIResources.resources;
	public static final UIResourceBase resources = UIResources.resources;
	public static final UIResourceBase instance = UIResources.resources;
	public static final UIResourceBase BUNDLE = UIResources.resources;
	public static final UIResourceBase INSTANCE = UIResources.resources;

	public static String getLanguage()
	{
		return UIResources.getLanguage();
	}

	public static void setLanguage(String language)
	{
		UIResources.setLanguage(language);
	}
}
