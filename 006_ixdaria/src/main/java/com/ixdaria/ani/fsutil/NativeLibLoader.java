/*
 * Derives platform flags from the OS and architecture and loads the FileSysUtil native library at
 * most once per process.
 */
package com.ixdaria.ani.fsutil;

import com.ixdaria.backup.MachineIdentity;

/**
 * Loads the native library for the platform
 */

class NativeLibLoader
{
	/**
	 * Each flag needs both a matching OS and one of the listed architectures; Windows 9x and CE
	 * are excluded.
	 */
	public static final boolean isWindows = (MachineIdentity.isWindows && !MachineIdentity.isWindows9x && !MachineIdentity.isWindowsCe);
	public static final boolean isMac = (MachineIdentity.isMac
				&& (MachineIdentity.isArm || MachineIdentity.isArm64
						|| MachineIdentity.isPpc || MachineIdentity.isAmd64));
	public static final boolean isLinux = (MachineIdentity.isLinux
						&& (MachineIdentity.isArm
						|| MachineIdentity.isArm64
						|| MachineIdentity.isAmd64
						|| MachineIdentity.isX86
						|| MachineIdentity.isPpc64
						|| MachineIdentity.isSparc));
	public static final boolean isSolaris = (MachineIdentity.isSolaris
						&& (MachineIdentity.isAmd64 || MachineIdentity.isX86));
	public static final boolean isFreeBsd = (MachineIdentity.isFreeBsd
						&& (MachineIdentity.isAmd64 || MachineIdentity.isX86));
	public static final boolean isSunOs = (MachineIdentity.isSunOs
						&& (MachineIdentity.isAmd64
						|| MachineIdentity.isX86
						|| MachineIdentity.isSparc
						|| MachineIdentity.isSparcV9));

	private static boolean loaded = false;

	/**
	 * The support check runs before the loaded test, so every call on an unsupported platform
	 * throws RuntimeException.
	 */
	public static synchronized void loadLibrary()
	{
		boolean supported = isWindows
				|| isLinux
				|| isMac
				|| isSolaris
				|| isFreeBsd
				|| isSunOs;

		if (!supported)
		{
			String emsg = "[NativeLibLoader.loadLibrary] FileSysUtil is not supported on"
				+" (os.name='"+MachineIdentity.osName+"' os.arch='"+MachineIdentity.osArch+"')";
			
			throw new RuntimeException(emsg);
		}

		if (!loaded)
		{
			// Loads the platform's FileSysUtil library
			String libName = MachineIdentity.getNativeLibName("FileSysUtil");
			// If this throws UnsatisfiedLinkError, loaded stays false and the next call tries
			// again; synchronized stops two threads from loading at once.
			System.loadLibrary(libName);
			
			loaded = true;
		}
	}
}
