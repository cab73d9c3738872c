/*
 * Abstract source of free and total space per volume, with a factory that picks a platform
 * implementation. getInstance returns a dummy implementation when the UnsupportedOS property is
 * set or native access is disabled. Otherwise it tests the loader's platform flags in a fixed
 * order, with NetBSD sharing the FreeBSD class and any other platform falling back to the dummy.
 */
package com.ixdaria.ani.fsutil;

import com.ixdaria.backup.Platform;

public abstract class FileSystemStat
{
    protected static final boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.ani.fsutil.FileSystemStat.debug"));
    private static final boolean unsupportedOS = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.ani.fsutil.FileSystemStat.UnsupportedOS"));

    public abstract long getAvailableSpace(String volume);

    public abstract long getTotalSpace(String volume);

    /**
     * Passing true loads the native library, which throws RuntimeException on a platform with no
     * loader flag set.
     */
    protected FileSystemStat(boolean isLoadNative)
    {
        if (isLoadNative)
        {
            NativeLibLoader.loadLibrary();
        }
    }

    public static FileSystemStat getInstance()
    {
        if (unsupportedOS)
        {
            // return dummy implementation for unsupported OS
            return new FileSystemStat.UnsupportedOSFileSystemStat(); 
        }

        if (Platform.isNativeDisabled)
        {
            // native access disabled, return dummy implementation
            return new FileSystemStat.UnsupportedOSFileSystemStat();
        }
        else
        {
            if (NativeLibLoader.isWindows) return new FileSystemStatWin();
            if (NativeLibLoader.isLinux)   return new FileSystemStatLin();
            if (NativeLibLoader.isFreeBsd) return new FileSystemStatFbd();
            if (NativeLibLoader.isNetBsd)  return new FileSystemStatFbd();
            if (NativeLibLoader.isSolaris) return new FileSystemStatSos();
            if (NativeLibLoader.isMac)     return new FileSystemStatMac();
            else                           return new FileSystemStat.UnsupportedOSFileSystemStat();
        }
    }
}
