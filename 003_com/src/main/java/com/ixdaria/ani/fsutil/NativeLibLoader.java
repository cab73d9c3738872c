/*
 * Loads the native FileSysUtil library through System.loadLibrary, but only when the OsInfo flags
 * match one of six supported operating system and CPU combinations; otherwise loadLibrary throws a
 * RuntimeException naming os.name and os.arch. The support flags are computed once at class
 * initialization. The synchronized method uses the static bLoaded flag, so repeated callers load
 * the library at most once.
 */
package com.ixdaria.ani.fsutil;

import com.ixdaria.obc.OsInfo;

class NativeLibLoader
{
	public static final boolean	IS_SUPPORTED_WIN			= (OsInfo.IS_WINDOWS && !OsInfo.IS_WINDOWS_LEGACY && !OsInfo.IS_WINDOWS_EMBEDDED);
	public static final boolean	IS_SUPPORTED_MAC			= (OsInfo.IS_MAC && (OsInfo.IS_PPC || OsInfo.IS_PPC64 || OsInfo.IS_AARCH64 || OsInfo.IS_X64));
	public static final boolean	IS_SUPPORTED_LIN			= (OsInfo.IS_LINUX && (OsInfo.IS_PPC || OsInfo.IS_PPC64 || OsInfo.IS_X64 || OsInfo.IS_X86 || OsInfo.IS_ARM || OsInfo.IS_SPARC));
	public static final boolean	IS_SUPPORTED_FBD			= (OsInfo.IS_FREEBSD && (OsInfo.IS_X64 || OsInfo.IS_X86));
	public static final boolean	IS_SUPPORTED_OBD			= (OsInfo.IS_OPENBSD && (OsInfo.IS_X64 || OsInfo.IS_X86));
	public static final boolean	IS_SUPPORTED_SOS			= (OsInfo.IS_SOLARIS && (OsInfo.IS_X64 || OsInfo.IS_X86 || OsInfo.IS_SPARC || OsInfo.IS_SPARC64));
	
	public static final int				UNKNOWN_VALUE							= -1;
	public static final int				FILE_ATTRIBUTE_NORMAL			= 128;

	// constants used to communicate with native code
	protected static final long		PATH_NOT_EXIST_SIZE				= 0;
	protected static final long		UNSUPPORTED_SIZE					= (1L << 41);

	private static final String		LIBRARY_NAME_PREFIX				= "FileSysUtil";

	/**
	 * Set only after System.loadLibrary returns, so if loading throws, a later call tries again.
	 */
	private static boolean				bLoaded										= false;

	/**
	 * Load FileSysUtil library using System.loadLibrary().
	 */
	public final static synchronized void loadLibrary()
	{
		// Checked on every call, before bLoaded, so an unsupported platform always gets the
		// exception.
		if (! (IS_SUPPORTED_WIN || IS_SUPPORTED_LIN || IS_SUPPORTED_MAC
				|| IS_SUPPORTED_FBD || IS_SUPPORTED_OBD || IS_SUPPORTED_SOS))
		{
			throw new RuntimeException("[NativeLibLoader.loadLibrary] FileSysUtil is not supported on (os.name='" + OsInfo.OS_NAME + "' os.arch='" + OsInfo.OS_ARCH + "')");
		}

		if (! bLoaded)
		{
			System.loadLibrary(OsInfo.getLibraryName(LIBRARY_NAME_PREFIX));

			bLoaded = true;
		}
	}

} // End of class NativeLibLoader
