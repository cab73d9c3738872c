package com.ixdaria.ani.util;

import com.ixdaria.backup.Platform;

/**
 * The system information of a Mac, from the native library MacUtil, which making one loads.
 */
public class MacUtil
{
	private static boolean libraryLoaded = false;

	public MacUtil()
	{
		loadLibrary();
	}

	private static synchronized void loadLibrary()
	{
		if (!libraryLoaded)
		{
			System.loadLibrary(Platform.getLibraryName("MacUtil"));
			libraryLoaded = true;
		}
	}

	public native String getVersion() throws java.io.IOException;

	public native String getSystemModel();

	public native String getCpuModel();

	public native long getRam();
}
