/*
 * Wraps a native Mac library for file metadata, resource forks, volumes and raw file I/O, with
 * Java helpers around the native calls. The class initializer loads one of two native libraries,
 * and only on Mac OS; on other systems no library is loaded for these native methods. Metadata
 * travels as bytes from getInfo, becomes Base64 text in getFileInfo and is decoded again by
 * restoreFileInfo, so the two helpers form a round trip. A long handle from openFile is what read,
 * write, skip and closeFile take back until it is closed.
 */
package com.ixdaria.afc.util;

import com.ixdaria.backup.Base64Codec;
import com.ixdaria.backup.FileUtil;
import com.ixdaria.backup.PlatformFlags;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MacUtil
{
    public final static String FILE_PERMISSION_OS = "OS=";
    public final static String FILE_INFO = "INFO=";
    public final static String FILE_RESOURCE_FORK = "FORK=";
    /**
     * Read once when the class loads; the static block compares it as text to pick the library.
     */
    public final static String OsVersion = System.getProperty("os.version");

    private static boolean bDllLoaded = false;

    static
    {
        // The guard lets the class load on other systems without a native library.
        if (PlatformFlags.IS_MAC_OS)
        {
            // This is a string comparison: "10.5" orders after "10.4" and loads the INTEL library,
            // while "10.4" itself loads PPC. A two-digit minor version such as "10.15" loads INTEL.
            if (OsVersion.compareTo("10.4") > 0 || OsVersion.matches("10\\.1\\d.*"))
            {
                System.loadLibrary("MacUtil_INTEL");
            }
            else
            {
                System.loadLibrary("MacUtil_PPC");
            }
        }
    }

    public native byte[] getInfo(String path) throws FileNotFoundException, IOException;

    public native void setInfo(String path, byte[] data) throws FileNotFoundException, IOException;

    public native static void copyFile(String sSource, String sTarget);

    public native long buildForkFile(String path, String forkPath) throws FileNotFoundException, IOException;

    public native void setFork(String path, long forkID);

    public native static boolean createFile(String dir, String filePath);

    /**
     * Comparing is the 2 byte array is the same as 'byte by byte' checking.
     * @param info1 byte array 1.
     * @param info2 byte array 2.
     * @param ubFilter if ubFilter = false, skip the comparison of timestamp.
     * @return boolean This will return true when they are the same, otherwise return false.
     */
    public native static boolean isInfoEqual(byte [] info1, byte [] info2, boolean ubFilter);

    public native static boolean delete(String path);

    private native void getAllVolume(MacFileList volumeList);

    public native long openFile(String path);

    public native int read(long fd, byte[] data, int off, int len);

    public native void write(long fd, byte[] data, int off, int len);

    public native long skip(long fd, long fpos);

    public native void closeFile(long fd);

    public native long getDataSize(String path);

    public native long getResourceSize(String path);

    public native boolean mkdir(String path, String dirName, boolean bChain);

    public native void getAllForks(String path, MacFileList forkList);

    private final synchronized static void loadDLL()
    {

    }

    /**
     * Returns the Base64 form of the native metadata bytes. It returns an empty string when
     * getInfo gives null or throws any other IOException. A FileNotFoundException is rethrown, so
     * callers can tell a missing path from missing metadata.
     */
    public final String getFileInfo(String path)
            throws FileNotFoundException
    {
        String info = "";

        try
        {
            byte [] b = getInfo(path);
            if (b == null)
                return info;

            info = Base64Codec.encode(b);
        }
        catch (FileNotFoundException e)
        {
            throw e;
        }
        catch (IOException e)
        {

        }
        return info;
    }

    /**
     * Decodes the Base64 text from getFileInfo and passes the bytes to setInfo. Both a missing
     * path and any other I/O failure are dropped without a sign to the caller.
     */
    public final void restoreFileInfo(String path, String info)
    {
        try
        {
            setInfo(path, Base64Codec.decode(info));
        }
        catch (FileNotFoundException e)
        {

        }
        catch (IOException e)
        {

        }
    }

    /**
     * A directory returns 0 at once. For a file, forkPath is created empty if missing, and then
     * buildForkFile fills it; its return value becomes the result. A FileNotFoundException is
     * rethrown with a "[MacUtil] " prefix, and any other IOException leaves the result at 0.
     */
    public final long getForkFile(String path, String forkPath)
            throws FileNotFoundException
    {
        long size = 0;

        if (new File(path).isDirectory())
            return size;

        try
        {
            File file = new File(forkPath);

            if (!file.exists())
                file.createNewFile();

            size = buildForkFile(path, forkPath);
        }
        catch (FileNotFoundException e)
        {
            throw new FileNotFoundException("[MacUtil] " + e.getMessage());
        }
        catch (IOException e)
        {
            //ignores
        }

        return size;
    }

    /**
     * Creates the destination first through createFile(File), which also builds missing parent
     * directories, then hands its absolute path to the native copyFile.
     */
    public final static void copy(String src, String dest)
    {
        File destFile = new File(dest);
        if (!destFile.exists())
        {
            MacUtil.createFile(destFile);
        }

        MacUtil.copyFile(src,destFile.getAbsolutePath());
    }

    /**
     * Making the path absolute first gives even a bare name such as "a.txt" a parent directory.
     * Missing parents are created recursively, and then the native createFile gets the parent and
     * the name separately.
     */
    public final static boolean createFile(File file)
    {
        file = file.getAbsoluteFile();
        File parentFile = file.getParentFile();
        if (!parentFile.exists())
        {
            FileUtil.makeDirectoriesRecursive(parentFile, true);
        }
        return createFile(file.getParent(), file.getName());
    }

    /**
     * The native getAllVolume fills the empty list passed in.
     */
    public final MacFileList getVolumes()
    {
        MacFileList volumeList = new MacFileList();
        getAllVolume(volumeList);

        return volumeList;
    }

    /**
     * Splits the path for the native mkdir: "/a/b/c" is passed as "/a/b" and "c".
     */
    public final boolean mkdir(String path, boolean bChain)
    {
        File file = new File(path);
        return (mkdir(file.getParent(), file.getName(), bChain));
    }

    /**
     * The size adds the data fork and the resource fork, so 100 and 20 give 120, while dataSize is
     * also kept on its own. The timestamp comes from File.lastModified, not from native code.
     * getFileInfo may throw FileNotFoundException.
     */
    public final MacFileList$MacFile getFile(String path)
    throws FileNotFoundException
    {
        File file = new File(path);
        long dataSize = getDataSize(path);
        long resourceSize = getResourceSize(path);
        long size = dataSize + resourceSize;
        String osInfo = getFileInfo(path);
        long modificationTimestamp = file.lastModified();

        MacFileList$MacFile macFile = new MacFileList$MacFile (path, osInfo, file.isDirectory(), size, modificationTimestamp, dataSize);

        return macFile;
    }
}
