/*
 * Pairs one message key, drawn from nextKey when the class loads, with its default text, and hands
 * the table to LocaleUtil through getContents.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.backup.LocaleUtil;

import java.util.Locale;

public class SystemStateRes extends LocaleUtil
{
	public static final String NOT_SYS_STATE_OS = nextKey();

	static final Object[][] contents =
	{
		{NOT_SYS_STATE_OS, "System State backup is not supported on this operating system"},
	};

	public SystemStateRes()
	{
		super();
	}

	public SystemStateRes(Locale locale)
	{
		super(locale);
	}

	public Object[][] getContents()
	{
		return contents;
	}
}
