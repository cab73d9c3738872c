package com.ixdaria.afc.util;

/**
 * The Windows native helper under the name most callers use: the natives of
 * com.ixdaria.ani.util.WindowsUtil, with the forms these callers call them in. As there, making
 * one fails with UnsatisfiedLinkError where the native library can't be had.
 */
public class WindowsUtil extends com.ixdaria.ani.util.WindowsUtil {
    public static final boolean AVAILABLE = nativeSupported;
    public static final boolean IS_AVAILABLE = nativeSupported;
    public static final boolean isWindows = com.ixdaria.backup.PlatformFlags.isWindows;

    // CreateFile access and creation values
    private static final int GENERIC_WRITE = 0x40000000;
    private static final int CREATE_ALWAYS = 2;
    private static final int OPEN_ALWAYS = 4;

    /**
     * Turns the file system redirection of a 32-bit process on 64-bit Windows on or off.
     * @return whether the call worked
     */
    public boolean win64FsRedirection(boolean enable) {
        return Wow64EnableWow64FsRedirection(enable);
    }

    public boolean is64bitWindows() {
        return isWindows64();
    }

    /** Opens the file for writing, made anew; the native code throws where it can't. */
    public long createFile(String path) throws java.io.IOException {
        return createFileN(path, GENERIC_WRITE, CREATE_ALWAYS);
    }

    /** Opens the file with the access and flags, making it if it is not there; the native code throws where it can't. */
    public long createFile(String path, int access, int flags) throws java.io.IOException {
        return createFileNC(path, access, OPEN_ALWAYS, flags);
    }

    /** The sub-keys and values under the registry key. */
    public WinRegistryList getRegistryNodes(String key) {
        WinRegistryList list = new WinRegistryList();
        listRegistry(list, key, null);
        return list;
    }

    /** The default (unnamed) value of the registry key, null if it has none. */
    public WinRegistryList.WinRegistryNode getDefaultRegistryValue(String key) {
        WinRegistryList list = new WinRegistryList();
        listRegistry(list, key, "");
        return list.isEmpty() ? null : (WinRegistryList.WinRegistryNode) list.get(0);
    }

    /** Sets the security descriptor of the file, keeping its attributes. */
    public void setSecurityDescriptor(String path, String securityDescriptor) {
        setFileAttrWithSecurityDescriptor(path, securityDescriptor, getFileAttr(path));
    }

    /** Logs the user on to check the password; the native code throws where it fails. */
    public void validateUser(String user, String domain, String password) throws UtilException {
        validateUserNative(user, domain, password);
    }

    /** Runs the thread as the Windows user of the domain, the user name going after the domain here. */
    public void impersonate(String domain, String user, String password) {
        impersonateUser(user, domain, password);
    }

    /** Logs the Windows user on and runs the thread as that user. */
    public void impersonateLogonUser(String domain, String user, String password) {
        impersonateUser(user, domain, password);
    }

    /** The folders Windows asks backups to leave out, such as those under FilesNotToBackup. */
    public java.util.ArrayList getSystemExcludeFolders() {
        java.util.ArrayList folders = new java.util.ArrayList();
        getSystemExcludeFolders(folders);
        return folders;
    }

    /** Fills in the processor model of the host description. */
    public native void getProcessorInfo(ComputerInfo computerInfo) throws java.io.IOException;

    /** Fills in the memory size of the host description. */
    public native void getMemoryInfo(ComputerInfo computerInfo) throws java.io.IOException;
}
