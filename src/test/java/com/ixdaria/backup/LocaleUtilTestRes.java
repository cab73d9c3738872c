package com.ixdaria.backup;

import java.util.ListResourceBundle;

/** The bundle LocaleUtilTest reads by name. */
public class LocaleUtilTestRes extends ListResourceBundle
{
	protected Object[][] getContents()
	{
		return new Object[][] { { "NAME", "Name" }, { "SAVED", "Set ''{0}'' saved" } };
	}
}
