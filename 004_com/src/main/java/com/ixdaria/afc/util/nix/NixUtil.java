/*
 * Gives native file metadata, permission setting, directory listing and raw reads on Unix-like
 * systems. getInstance picks the implementation from platform flags and a system property:
 * LinuxUtil, SosUtil, this class itself for BSD, or DefaultUtil. Instances built with loading on
 * load the native library at most once per JVM. Raw reads run openFile, then read and skip on the
 * returned NixFileHandle, then closeFile. The base class gives a no-op security context, and main
 * exercises all of this by hand.
 */
package com.ixdaria.afc.util.nix;

import com.ixdaria.backup.PlatformFlags;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

/**
 * Utility class for native file operations on Linux, Solaris and BSD.
 */
public class NixUtil
{

    /**
     * True only for Linux on x86, x64, or a 31- or 64-bit System z or S390 flag.
     */
    private static final boolean IS_SUPPORTED_LINUX =
        PlatformFlags.IS_LINUX
        && (PlatformFlags.IS_X86
            || PlatformFlags.IS_X64
            || PlatformFlags.IS_SYSTEM_Z_31
            || PlatformFlags.IS_SYSTEM_Z_64
            || PlatformFlags.IS_S390_31
            || PlatformFlags.IS_S390_64);

    /**
     * FreeBSD or OpenBSD count only together with a System z flag.
     */
    private static final boolean IS_SUPPORTED_BSD =
        (PlatformFlags.IS_FREE_BSD && (PlatformFlags.IS_SYSTEM_Z_31 || PlatformFlags.IS_SYSTEM_Z_64))
        || (PlatformFlags.IS_OPEN_BSD && (PlatformFlags.IS_SYSTEM_Z_31 || PlatformFlags.IS_SYSTEM_Z_64));

    /**
     * SunOS counts with either System z flag or 64-bit S390; 31-bit S390 is not listed here.
     */
    private static final boolean IS_SUPPORTED_SUN_OS = PlatformFlags.IS_SUN_OS
        && (PlatformFlags.IS_SYSTEM_Z_31
            || PlatformFlags.IS_SYSTEM_Z_64
            || PlatformFlags.IS_S390_64);

    public static final int UNKNOWN_VALUE = -1;

    public static final int FILE_ATTRIBUTE_NORMAL = 0x80;

    protected static final long PATH_NOT_EXIST_SIZE = 0;
    /**
     * 2L << 40 is 2 × 2^40 = 2,199,023,255,552 bytes.
     */
    protected static final long UNSUPPORTED_SIZE = 2L << 40;    // 2TB

    protected static final String NIXUTIL_DEBUG_PROPERTY = "com.ixdaria.afc.util.nix.NixUtil.debug";
    protected static final String DEFAULT_UTIL_DEBUG_PROPERTY = "com.ixdaria.afc.util.nix.DefaultUtil.force";

    /**
     * Read once at class load. Only the text "true", in any case, turns these flags on; a missing
     * property gives false.
     */
    protected static final boolean NIX_DEBUG = "true".equalsIgnoreCase(System.getProperty(NIXUTIL_DEBUG_PROPERTY));
    protected static final boolean FORCE_DEFAULT_UTIL = "true".equalsIgnoreCase(System.getProperty(DEFAULT_UTIL_DEBUG_PROPERTY));

    private static final String LIBRARY_NAME_PREFIX = "NixUtil";

    /**
     * Changed only inside the synchronized loadLibrary, so many instances still load the library
     * once.
     */
    private static boolean bLoaded = false;

    /**
     * Get the owner, group and mode information of a file.
     */
    public native NixFileList$NixFile getFileStat(String path) throws IOException;

    /**
     * Get the user id owning the file.
     * @return int uid.
     */
    public native int getUID(String path);

    /**
     * Get the group id owning the file.
     * @return int group id.
     */
    public native int getGUID(String path);

    /**
     * Get the file mode of the file.
     * @return int file mode.
     */
    public native int getMode(String path);

    public native void listFiles(NixFileList fileList, String path);

    public native void setFileModePermission(String path, int uid, int guid, int mode);

    private native long openFileN(String path);

    public native int read(long fd, byte[] data, int off, int len);

    public native long skip(long fd, long fpos);

    public native void closeFile(long fd);

    /**
     * Check is the given path a symbolic link.
     * @param path Path of the file.
     * @return boolean True: symbolic link, False not.
     */
    public native boolean isLink(String path) throws IOException;

    /**
     * Only a true argument calls loadLibrary; false loads nothing here.
     */
    protected NixUtil(boolean bLoadLibrary)
    {
        if (bLoadLibrary)
            loadLibrary();
    }

    /**
     * Checks the same three flags that getInstance tries, but it ignores the force property.
     */
    public final static boolean isSupported()
    {
        return IS_SUPPORTED_LINUX || IS_SUPPORTED_SUN_OS || IS_SUPPORTED_BSD;
    }

    /**
     * The force property wins over every platform; after that Linux, SunOS and BSD are tried in
     * turn. A platform that matches none prints its os.name and os.arch and gets DefaultUtil.
     */
    public final static NixUtil getInstance()
    {
        if (FORCE_DEFAULT_UTIL)
            return new DefaultUtil();

        if (IS_SUPPORTED_LINUX)
            return new LinuxUtil();
        else if (IS_SUPPORTED_SUN_OS)
            return new SosUtil(true);
        else if (IS_SUPPORTED_BSD)
            return new NixUtil(true);
        else
        {
            System.out.println("[NixUtil.getInstance] DefaultUtil is now being used instead because NixUtil is not supported on os.name='" + PlatformFlags.OS_NAME + "' os.arch='" + PlatformFlags.OS_ARCH + "' .");
            return new DefaultUtil();
        }
    }

    /**
     * Static and synchronized, so two first constructions at once cannot both load the library.
     * The flag is set only after System.loadLibrary returns, so a failed load is tried again on
     * the next call.
     */
    private final synchronized static void loadLibrary()
    {
        if (!bLoaded)
        {
            System.loadLibrary(PlatformFlags.getLibraryName(LIBRARY_NAME_PREFIX));
            bLoaded = true;
        }
    }

    /**
     * No check is made here, so the declared FileNotFoundException can come only from the native
     * openFileN.
     */
    public NixFileHandle openFile(String path)
        throws FileNotFoundException
    {
        long l = openFileN(path);
        return new NixFileHandle(l);
    }

    /**
     * This overload and the two after it unwrap lHandle and call the native long-based methods; a
     * null handle gives a NullPointerException.
     */
    public int read(NixFileHandle fd, byte[] data, int off, int len)
        throws IOException
    {
        return read(fd.lHandle, data, off, len);
    }

    public long skip(NixFileHandle fd, long fpos)
        throws IOException
    {
        return skip(fd.lHandle, fpos);
    }

    public void closeFile(NixFileHandle fd)
        throws IOException
    {
        closeFile(fd.lHandle);
    }

    /**
     * Returns a new list that the native listFiles fills for path.
     */
    public NixFileList listFiles(String path)
    {
        NixFileList fileList = new NixFileList();
        listFiles(fileList, path);
        return fileList;
    }

    /**
     * Get the security context of a file. This generic implementation
     * always returns the default security context.
     */
    public String getSecurityContext(String path)
    {
        return NixFileList.DEFAULT_SECURITY_CONTEXT;
    }

    /**
     * This version reports success and changes nothing; it is not final, so subclasses can
     * override it.
     */
    public boolean setSecurityContext(String path, String securityContext)
    {
        return true;
    }

    /**
     * Make a directory.
     * @param path Path of the directory to be created.
     * @param bRefresh Whether to apply the owner, group and mode of the parent directory to the new directory.
     * @return boolean True: created.
     * @throws SecurityException if the directory is not created.
     */
    public final boolean mkdir(String path, boolean bRefresh)
    {
        // Owner, group and mode are copied from the parent only when the directory was just
        // created and bRefresh is set. Any failure while copying is ignored and true is still
        // returned. When File.mkdir fails, including when the path already exists, a
        // SecurityException is thrown, so this method never returns false.
        File f = new File(path);
        boolean ok = f.mkdir();
        if (ok && bRefresh)
        {
            try
            {
                String parent = f.getParent();
                setFileModePermission(path, getUID(parent), getGUID(parent), getMode(parent));
            }
            catch (Exception e)
            {
            }
        }
        if (!ok)
        {
            throw new SecurityException(" Permission denied");
        }
        return ok;
    }

    /**
     * A manual check driven by arguments. args[0] is the file to stat and read, and args[0] + ".1"
     * receives its owner, group and mode. On Linux with SELinux enabled, exactly three arguments
     * also run the security context checks on args[1] and args[2].
     */
    public final static void main(String[] args)
    {
        try
        {
            // Both classes are loaded by name before any native call is made.
            Class.forName("com.ixdaria.afc.util.nix.NixFileList");
            Class.forName("com.ixdaria.afc.util.nix.NixFileList$NixFile");
            System.out.println("OS full name = " + PlatformFlags.OS_FULL_NAME + ", arch = " + PlatformFlags.OS_ARCH);
            NixUtil nix = NixUtil.getInstance();
            String path = args[0];
            NixFileList$NixFile file = nix.getFileStat(path);
            System.out.println("UID of '" + path + "' is " + file.getUID());
            System.out.println("UID of '" + path + "' is " + nix.getUID(path));
            System.out.println("GUID of '" + path + "' is " + file.getGUID());
            System.out.println("Mode of '" + path + "' is " + file.getMode());

            path = path + ".1";
            nix.setFileModePermission(path, file.getUID(), file.getGUID(), file.getMode());
            System.out.println("Applied uid, guid and mode of " + args[0] + " to file " + path);
            file = nix.getFileStat(path);
            System.out.println("UID of '" + path + "' is " + file.getUID());
            System.out.println("UID of '" + path + "' is " + nix.getUID(path));
            System.out.println("GUID of '" + path + "' is " + file.getGUID());
            System.out.println("Mode of '" + path + "' is " + file.getMode());

            path = args[0];
            NixFileHandle fd = nix.openFile(path);
            byte[] buffer = new byte[1024];
            int iBytesRead = 0;
            long lBytesSkip = 0;

            System.out.println("Testing file reading...");
            // Reads 5 bytes, skips with fpos 10, then reads 10 into the same buffer. Each print
            // turns the whole 1024-byte buffer into a String, not just the bytes read.
            iBytesRead = nix.read(fd, buffer, 0, 5);
            System.out.println("Bytes read = " + iBytesRead);
            String s = new String(buffer);
            System.out.println("String read: " + s);
            lBytesSkip = nix.skip(fd, 10);
            iBytesRead = nix.read(fd, buffer, 0, 10);
            System.out.println("Bytes read = " + iBytesRead);
            s = new String(buffer);
            System.out.println("String read: " + s);
            nix.closeFile(fd);

            if (nix instanceof LinuxUtil)
            {
                LinuxUtil linux = (LinuxUtil) nix;
                if (linux.isSELinuxEnabled())
                {
                    if (args.length == 3)
                    {
                        System.out.println("Testing SecurityContext...");
                        String srcPath = args[1];
                        String securityContext = linux.getSecurityContext(srcPath);
                        System.out.println("SecurityContext of '" + srcPath + "' is " + securityContext);
                        // Recreates an empty file named args[1] + ".new", copies the context of
                        // args[1] onto it, and prints the context before and after.
                        File dest = new File(srcPath + ".new");
                        String info;
                        String destPath;
                        System.out.println("");
                        dest.delete();
                        dest.createNewFile();
                        info = linux.getSecurityContext(dest.getPath());
                        System.out.println("SecCon of '" + dest.getPath() + "' was " + info);
                        linux.setSecurityContext(dest.getPath(), securityContext);
                        info = linux.getSecurityContext(dest.getPath());
                        System.out.println("SecCon of '" + dest.getPath() + "' is " + info + " now");
                        System.out.println("");

                        destPath = args[2];
                        info = linux.getSecurityContext(destPath);
                        System.out.println("SecCon of '" + destPath + "' was " + info);
                        // Sets a fixed context on args[2] and prints the result.
                        linux.setSecurityContext(destPath, "user_u:object_r:tmp_t");
                        info = linux.getSecurityContext(destPath);
                        System.out.println("SecCon of '" + destPath + "' is " + info + " now");

                        // For listing out all files and the file's info in the files list.
                        LinuxFileList linuxfileList = new LinuxFileList();
                        // Lists a fixed directory into a LinuxFileList and prints each path with
                        // its security context.
                        String sPath = "/home/dev/selinux";
                        linux.listFiles(linuxfileList, sPath);
                        int iIndex = 0;
                        for (Iterator iterList = linuxfileList.iterator(); iterList.hasNext(); iIndex++)
                        {
                            LinuxFileList$LinuxFile nixFile = (LinuxFileList$LinuxFile)iterList.next();
                            String sFile = nixFile.getPath() + " " + nixFile.getSecurityContext();
                            System.out.println(sFile);
                        }
                    }
                }
            }

        }
        catch (Exception ex)
        {
            // Any failure prints its message and stack trace, and then main returns normally.
            System.out.println(ex.getMessage());
             ex.printStackTrace();
        }
    }

}
