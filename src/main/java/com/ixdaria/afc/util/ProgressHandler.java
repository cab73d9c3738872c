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

    public long createFile(String path, int access, int creationDisposition, int flags) throws java.io.IOException {
        return createFileNC(path, access, creationDisposition, flags);
    }

    public WinRegistryList getRegistryList(String key) {
        return getRegistryNodes(key);
    }

    public WinRegistryList.WinRegistryNode getRegistryNode(String key) {
        return getDefaultRegistryValue(key);
    }

    /** Whether this helper turned the backup privilege on; the native code has no call to read it. */
    private boolean backupPrivilege = false;

    public boolean isBackupPrivilegeEnabled() {
        return backupPrivilege;
    }

    /**
     * Turns the backup privilege on; the native code has no call to turn it off, so asking for
     * off changes nothing and gives false.
     * @return whether the privilege was changed
     */
    public boolean setBackupPrivilege(boolean enable) {
        if (!enable)
            return false;
        backupPrivilege = enableBackupPrivilege();
        return backupPrivilege;
    }

    /*
     * The native library has no calls for the drive monitor and the dynamic mounts; the helper
     * reports neither as on and changes nothing.
     */
    public boolean isMonitored() {
        return false;
    }

    /** @return whether UNC paths were changed */
    public boolean setUncEnabled(boolean enable) {
        return false;
    }

    public boolean isDynamicMounted() {
        return false;
    }

    /** @return whether the mounts were changed */
    public boolean setMounted(boolean mounted) {
        return false;
    }
}
