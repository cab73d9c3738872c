package com.ixdaria.obc.ui;

import com.ixdaria.afc.util.LibraryManager;

/**
 * What the explorers and wizards show things with, as FontDefaults gives it, and the system's
 * shell libraries.
 */
public class UiContext extends FontDefaults
{
	public static String getConfirmTitle()
	{
		return getTitle();
	}

	/**
	 * Null where the system has no shell libraries to read (here: no native library manager), so
	 * folders are listed as they are.
	 */
	public static LibraryManager getLibraryManager()
	{
		return null;
	}
}
