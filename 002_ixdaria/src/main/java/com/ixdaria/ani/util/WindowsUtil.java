/*
 * Binds Java to a native Windows library through JNI, covering registry, privileges, files and
 * handles, processes, dialogs, pipes, links, volumes and system information. The static
 * initializer loads the library once, and only when nativeSupported is true; that requires
 * AppConfig2 to report Windows and none of its old, legacy or unsupported Windows flags. Every
 * native method, static ones included, needs that load to have succeeded; otherwise calling one
 * throws UnsatisfiedLinkError. Instances carry no fields, so the constructor's only job is to
 * refuse use on platforms without native support.
 */
package com.ixdaria.ani.util;

import com.ixdaria.afc.util.UtilEvent;
import com.ixdaria.afc.util.WinFileList;
import com.ixdaria.afc.util.WinRegistryList;
import com.ixdaria.encryptedio.AppConfig2;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class WindowsUtil {
    /**
     * Prevents a second load within this class. It stays false if loading failed, and nothing
     * resets it.
     */
    private static boolean libraryLoaded = false;

    /**
     * Evaluated once when the class loads. ComputerInfo2 checks it before constructing this class.
     */
    public static final boolean nativeSupported = !AppConfig2.isOldWindows && AppConfig2.isWindows && !AppConfig2.isLegacyWindows && !AppConfig2.isUnsupportedWindows;

    static {
        // loadNativeLibrary handles UnsatisfiedLinkError itself, so only other throwables arrive
        // here; they are wrapped in RuntimeException. That fails class initialization, and later
        // uses of the class throw NoClassDefFoundError.
        try {
            if (nativeSupported) {
                loadNativeLibrary();
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a new WindowsUtil object.
     */
    public WindowsUtil() {
        // Throws an Error, so only catch clauses for Error or Throwable stop it; ComputerInfo2
        // catches Throwable. The message differs between unsupported Windows versions and other
        // systems.
        if (!WindowsUtil.nativeSupported) {
            if (AppConfig2.isWindows) {
                throw new UnsatisfiedLinkError("[WindowsUtil] " + AppConfig2.osName + " not supported by v6");
            }
            throw new UnsatisfiedLinkError("[WindowsUtil] Cannot initialize WindowsUtil on " + AppConfig2.osName);
        }
    }

    private static synchronized void loadNativeLibrary() {
        try {
            if (!libraryLoaded) {
                // System.loadLibrary maps the base name to the platform file, for example
                // WinUtil64.dll, and searches java.library.path for it. The choice follows
                // AppConfig2.is64Bit, not this class's isWindows64.
                if ((AppConfig2.is64Bit == true)) {
                    System.loadLibrary("WinUtil64");
                } else {
                    System.loadLibrary("WinUtil32");
                }

                libraryLoaded = true;
            }
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * With default JNI linking, each native binds by package, class and method name, plus
     * parameter types for overloads. Renaming, moving or changing the signature of any of them
     * needs a matching change in the library.
     */
    public native String getSID();

    public native String getSIDForUser(String user, String domain);

    public native String getRegistryString(String path);

    public native String getLinkTarget(String path);

    public native boolean setRegistryString(String path, String value);

    public native boolean setRegistryStringW(String path, String value);

    public native long getRegistryDWORD(String path);

    public native boolean setRegistryDWORD(String path, long value);

    public native boolean setRegistryDWORDW(String path, long value);

    public native boolean enableBackupPrivilege();

    public native boolean enableRestorePrivilege();

    public native boolean enableTakeOwnershipPrivilege();

    public native boolean enableSecurityPrivilege();

    public native String CovertEnvPathToFilePath(String path);

    public native String getRegistryValueString(String path, String name);

    public native boolean Wow64EnableWow64FsRedirection(boolean enable);

    public native boolean isWindows64();

    /**
     * The only method here that declares IOException. The others declare no checked exception,
     * which is why ComputerInfo2 adds an unreachable throw so that its IOException handlers
     * compile.
     */
    public native void netUse(String remoteName, String username, String password) throws java.io.IOException;

    public native String networkAuthenticate(String host, String username, String password);

    public native String impersonateUser(String username, String domain, String password);

    public native String getUsername();

    public native String getDomainName();

    public native char getConsoleChar();

    public native String[] getLogicalDrives();

    public native long getFreeDiskSpace(String path);

    public native long getTotalDiskSpace(String path);

    public native int getDriveType(String drive);

    public native String getVolumeLabel(String drive);

    public native boolean setVolumeLabel(String drive, String label);

    public native String getUNC(String path);

    /**
     * Static natives like this one still trigger class initialization, and so the library load, on
     * their first call.
     */
    public static native int getPageSize();

    public native int getSectorSize(String path);

    public native long openFile(String path);

    protected native long createFileN(String path, int desiredAccess, int creationDisposition);

    protected native long createFileNC(String path, int desiredAccess, int creationDisposition, int flags);

    public static native byte[] getAlignedByteArray(int size);

    public static native long GetDirectBufferAddress(ByteBuffer buffer);

    /**
     * Two read and two write overloads exist. The static ones take a ByteBuffer with an address
     * offset and a file offset, and the instance ones take a byte array; all identify the file by
     * a long handle.
     */
    public static native void write(long handle, ByteBuffer buffer, int addressOffset, int size, int offset);

    public static native int read(long handle, ByteBuffer directBuffer, int addressOffset, int buffSize, int offset);

    public native int read(long fileHandle, byte[] buffer, int buffOffset, int buffSize);

    public native void write(long handle, byte[] buffer, int buffOffset, int buffSize);

    public native long skip(long fileHandle, long size);

    public native void closeFile(long fileHandle);

    public native WinProcess createProcessAsUserN(String exePath, String args, String[] envs, String workingDir, String username, String domain,
            String password);

    public native void waitForSingleObject(long processHandle);

    public native int exitValue(long processHandle);

    public native void endProcess(long processHandle);

    public native void closeHandle(long handle);

    public native int readHandle(long fileHandle, byte[] buffer, int off, int len);

    public native int WriteHandle(long fileHandle, byte[] buffer, int off, int len);

    public native void unloadUserProfile(long hToken, long hProfile);

    public native void listWinFiles(WinFileList fileList, String dir, boolean isRecursive, boolean canGetSecurity, UtilEvent fileutilevent);

    public native String getWinSecurityDescriptor(String filepath, UtilEvent fileutilevent);

    public native void setFileAttr(String filepath, int attributes);

    public native int getFileAttr(String filepath);

    public native void setFileAttrWithSecurityDescriptor(String filepath, String sd, int attributes);

    public native boolean openDialog();

    public native void setDialog(String title, String msg, String btn, int nTimeout);

    public native boolean closeDialog();

    public native boolean renameTo(String newname, String target);

    public native boolean exists(String path);

    public native boolean isDir(String path);

    public native boolean delete(String path);

    public native long lastModified(String path);

    public native boolean setLastModified(String path, long time);

    public native boolean mkdir(String path);

    public native WinFileList.WinFile WinFile(String dir, boolean path);

    public native boolean isAccessRead(String path, String user, String domain, String password);

    public native boolean isAccessWrite(String path, String user, String domain, String password);

    protected native void validateUserNative(String user, String domain, String pwd);

    public native void impersonateToSelf();

    public native String searchPathFromLibrary(String libName);

    public native void setPriority(int priority);

    public native String getEnv(String sEnvVar);

    public native String getLongPathName(String path);

    public native void getSystemExcludeFolders(ArrayList folders);

    public native String getSHfolderPath(short id);

    public native boolean sendPipe(String hostId, String aPipeWriteBuffer);

    public native String connectPipe(String agentPipeSlot);

    public native String getPipeSlotPath();

    public native String getMessagePipeSlotPath();

    public native boolean isNTFSVolume(String path);

    public native long seek(long handle, long offset);

    public native long getFilePosition(long handle);

    public native boolean isLink(String path);

    public native String getReparsePoint(String path);

    public native boolean createJunctionPoint(String src, String dest);

    public native boolean createFileSymbolicLink(String linkName, String targetName);

    public native boolean createDirectorySymbolicLink(String linkName, String targetName);

    /**
     * Below functions are for Windows Library folders
     */
    public native boolean isLibrary(String path);

    public native void getLibraryFolders(ArrayList libraryFolders, String path);

    public native byte[] getLibraryIcon(String path);

    public native byte getType(String path);

    public native boolean isNetworkConnected();

    public native void listPartitions(ArrayList partitions);

    public native long getRAM();

    public native boolean makeNewRegistryKey(String path, String keyName);

    public native boolean setRegistryMultiString(String path, String data);

    protected native void listRegistry(WinRegistryList registryList, String path, String name);

    public native long openEncryptFile(String path, int nRegFlag);

    public native void closeEncryptFile(long port);

    public native void readEncryptFile(long port, FastPipedOutputStream pos);

    public native void writeEncryptFile(long port, InputStream pis);

    public native void interruptEncryptFile();

    /**
     * getRegistryValue.
     *
     * @param path To get the registry value
     */
    public native String getRegistryValue(String path, int hexKey, int keySize);

    /**
     * ComputerInfo2.getWindowsSystemModel trims this result and turns any Exception into "".
     */
    public native String getSystemModel();

    /**
     * Called by ComputerInfo2.setWinCpuInfo with that object. getMemoryInfo below is called the
     * same way by setWinMemoryInfo, and each falls back to a placeholder entry only on
     * IOException.
     */
    public native void getProcessorInfo(ComputerInfo2 computerInfo);

    public native void getMemoryInfo(ComputerInfo2 computerInfo);

    public native void createEventLog(String sEventMsg, String sEventType, int nEvent);
}
