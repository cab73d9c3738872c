package com.ixdaria.obc;

import com.ixdaria.backup.SystemInfo;

/**
 * The platform flags of Platform under the names NativeLibLoader, ShadowCopy, RunCDP and the
 * server requests use.
 */
public class OsInfo extends Platform
{
	public static final boolean IS_X86 = IS_X86_32;
	public static final boolean IS_X64 = IS_X86_ANY_64;
	public static final boolean IS_AARCH64 = OS_ARCH.equals("aarch64");
	public static final boolean IS_SPARC64 = IS_SPARCV9;
	public static final boolean IS_WINDOWS_LEGACY = IS_WIN9X;
	public static final boolean IS_WINDOWS_EMBEDDED = IS_WINDOWS && (OS_NAME.indexOf("CE") != -1);

	/** The native library's name for this platform; see SystemInfo.getNativeLibName. */
	public static final String getLibraryName(String libNameBase)
	{
		return SystemInfo.getNativeLibName(libNameBase);
	}

	public static final String urlEncode(String s)
	{
		return UrlCodec.encode(s);
	}
}
