package com.ixdaria.afc.util;

/**
 * The Windows native helper under the name these callers use; see WindowsUtil.
 */
public class ProgressHandler extends WindowsUtil {
    public static final boolean supported = nativeSupported;
    public static final boolean available = nativeSupported;
    public static final boolean nativeAvailable = nativeSupported;
    public static final boolean privilegeSupported = nativeSupported;
    public static final boolean useRegistry = nativeSupported;
    public static final boolean LINK_PERMISSION_SUPPORTED = nativeSupported;

    public long createFile(String path, int access, int creationDisposition, int flags) {
        return createFileNC(path, access, creationDisposition, flags);
    }

    public WinRegistryList getRegistryList(String key) {
        return getRegistryNodes(key);
    }

    public WinRegistryList.WinRegistryNode getRegistryNode(String key) {
        return getDefaultRegistryValue(key);
    }
}
