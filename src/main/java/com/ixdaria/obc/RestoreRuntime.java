package com.ixdaria.obc;

import java.io.File;

/**
 * The platform flags of AppFlags under the names the restore and VDDK classes use.
 */
public class RestoreRuntime extends AppFlags
{
	public final static boolean IS_WINDOWS = isWindows;
	public final static boolean IS_64BIT = is64Bit;
	/** Paths and search paths are written the Windows way (\ and ;). */
	public final static boolean USES_WINDOWS_PATH = File.separatorChar == '\\';
}
