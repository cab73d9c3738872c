/*
 * Platform flags that pair an operating system with the architectures that have a native build,
 * plus a one-time loader for the FileSysUtil library. The Windows flag excludes 9x and Me.
 */
package com.ixdaria.ani.fsutil;

import com.ixdaria.backup.Platform;

class NativeLibLoader
{
    public static final boolean isWindows = Platform.isWindows && ! (Platform.isWindows9x || Platform.isWindowsMe);
    public static final boolean isMac     = Platform.isMac && (Platform.isPpc || Platform.isPpc64 || Platform.isX86_64 || Platform.isX86);
    public static final boolean isLinux   = Platform.isLinux && (Platform.isPpc || Platform.isPpc64 || Platform.isX86 || Platform.isAmd64 || Platform.isIa64 || Platform.isSparc);
    public static final boolean isFreeBsd = Platform.isFreeBsd && (Platform.isX86 || Platform.isAmd64);
    public static final boolean isNetBsd  = Platform.isNetBsd && (Platform.isX86 || Platform.isAmd64);
    public static final boolean isSolaris = Platform.isSolaris && (Platform.isX86 || Platform.isAmd64 || Platform.isSparc || Platform.isSparcV9);

    private static boolean libraryLoaded = false;

    /**
     * Synchronized so that concurrent callers load the library at most once. If System.loadLibrary
     * throws, libraryLoaded stays false and the next call tries again.
     */
    public static synchronized void loadLibrary()
    {
        // This is true exactly when none of the six platform flags is set, and in that case a
        // RuntimeException naming the OS and architecture is thrown.
        boolean isSupportedJavaPlatform = !isWindows && !isLinux && !isMac && !isFreeBsd && !isNetBsd && !isSolaris;
        if (isSupportedJavaPlatform) // make sure this is running on supported operating system
        {
            String errMsg = "[NativeLibLoader.loadLibrary] FileSysUtil is not supported on (os.name='" + Platform.osName + "' os.arch='" + Platform.osArch + "')";
            throw new RuntimeException(errMsg);
        }

        if (!libraryLoaded) // load only once
        {
            System.loadLibrary(Platform.getNativeLibName("FileSysUtil"));
            libraryLoaded = true;
        }
    }
}
