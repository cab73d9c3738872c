package com.ixdaria.obc.core.idlebkp;

import com.ixdaria.backup.Platform;

/**
 * The native library that tells whether the computer is in use (Windows). A set that uploads only
 * while the computer is inactive needs it; where it does not load, the CDP user manager leaves
 * such a set out.
 */
public class IdleBackupNative
{
	private static boolean loaded = false;

	static
	{
		try
		{
			System.loadLibrary(Platform.getLibraryName("IdleBackup"));
			loaded = true;
		}
		catch (Throwable e)
		{
			loaded = false;
		}
	}

	public static boolean isLoaded()
	{
		return loaded;
	}

	/**
	 * Whether nobody has used the computer for a while.
	 */
	public static native boolean isIdle();
}
