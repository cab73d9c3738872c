package com.ixdaria.backup;

/**
 * The platform flags of SystemInfo under the names the native-library loaders use.
 */
public class Platform extends SystemInfo
{
  public final static String OS_NAME = osName;

  public final static String OS_ARCH = osArch;

  public final static boolean IS_WINDOWS = isWindows;

  public final static boolean IS_LINUX = isLinux;

  public final static boolean IS_MAC_OS = isMac;

  /** A Unix-like system other than Mac. */
  public final static boolean isNix = PlatformFlags.isUnix;

  public final static boolean shadowCopySupported = PlatformFlags.shadowCopySupported;

  /** File names compare without case (Windows, Mac). */
  public final static boolean caseInsensitive = isWindows || isMac;

  public final static boolean IS_FREE_BSD = isFreeBsd;

  public final static boolean IS_SUN_OS = isSunOs || isSolaris;

  public final static boolean isSunOS = IS_SUN_OS;

  public final static boolean isBsd = isFreeBsd || isNetBsd || isOpenBsd;

  /**
   * A BSD other than FreeBSD, NetBSD and OpenBSD.
   */
  public final static boolean isOtherBsd = !isBsd && osName.endsWith("BSD");

  public final static boolean IS_X86 = isX86;

  public final static boolean IS_X64 = isX64;

  /**
   * Any Intel-compatible processor, 32 or 64 bit.
   */
  public final static boolean IS_I86 = isX86 || isX64;

  public final static boolean IS_PPC = isPpc || isPpc64;

  public final static boolean IS_ARM64 = osArch.equals("aarch64") || osArch.equals("arm64");

  public final static boolean IS_ARM32 = isArm && !IS_ARM64;

  /**
   * File names differ by case only where the file system tells them apart: not on Windows or Mac.
   */
  public final static boolean CASE_INSENSITIVE = isWindows || isMac;

  public final static boolean isNativeDisabled = PlatformFlags.nativeDisabled;

  /** Whether each server request is also written to debug/blockN before it is sent. */
  public final static boolean DEBUG_BLOCK = com.ixdaria.encryptedio.AppConfig.debugBlocks;

  /** A NAS build runs backups only where the account's profile allows it. */
  public final static boolean serverMode = PlatformFlags.IS_NAS;

  public static final boolean isSchedulerMode()
  {
    return PlatformFlags.isSchedulerMode();
  }

  /** The client's version: the first line of version.txt, or "" without one. */
  public static final String getVersion()
  {
    return com.ixdaria.encryptedio.AppConfig.getVersion();
  }

  public static final String getLocalAddress()
  {
    return com.ixdaria.encryptedio.AppConfig.getClientAddress();
  }

  public static final String getLibraryName(String libNameBase)
  {
    return getNativeLibName(libNameBase);
  }
}
