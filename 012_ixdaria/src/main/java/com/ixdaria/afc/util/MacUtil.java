/*
 * Wraps a native library that reads and writes Mac file metadata: Finder info, resource forks,
 * volumes and raw file handles. The library is loaded only when IS_SUPPORTED holds; on other
 * systems the native methods are not linked. The Java methods convert Finder info between bytes
 * and text through Decoder. They turn IOExceptions into empty results, zero sizes or
 * UtilException. They also create missing targets or parent folders before the native copy and
 * fork calls run.
 */
package com.ixdaria.afc.util;

import com.ixdaria.obc.AppFlags;
import com.ixdaria.obc.FileUtil;
import com.ixdaria.obc.Decoder;
import com.ixdaria.obc.FileInfoExpt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MacUtil
{
    /**
     * Versions compare as strings, so "10.4" and "11.0" pass compareTo("10.3") but "10.12" does
     * not, since '1' sorts before '3'; the regex therefore also admits every 10.1x version.
     */
    public static final boolean IS_SUPPORTED = AppFlags.IS_MAC_OS && (AppFlags.OS_VERSION.compareTo("10.3") >= 0 || AppFlags.OS_VERSION.matches("10\\.1\\d.*")); //requires Mac OS 10.3 or later
    public static final String FILE_PERMISSION_OS = "OS=";
    public static final String FILE_INFO = "INFO=";
    public static final String FILE_RESOURCE_FORK = "FORK=";
    
    public static final String OsVersion = System.getProperty("os.version");
    private static boolean bDllLoaded = false;

    static
    {
        // Without this load, any call to a native method throws UnsatisfiedLinkError.
        if (IS_SUPPORTED)
            System.loadLibrary(AppFlags.getNativeLibName("MacUtil"));
    }

    private static final synchronized void loadDLL()
    {
    }

    public native byte[] getInfo(String src) throws IOException; //return the finder info
    public native void setInfo(String src, byte[] info) throws FileInfoExpt, IOException;

    public native long buildForkFile(String sSrcFile, String sForkFile);//return the file size
    public native void setFork(String src, long lForkRef);

    public static native void copyFile(String sSrcFile, String sDestFile);
    public static native boolean createFile(String src, String filename);

    public static native boolean isInfoEqual(byte[] abSrc, byte[] abDest, boolean ignoreCreatorType);
    public static native boolean delete(String src);

    private native void getAllVolume(MacFileList volumes); //return all volume
    public native long openFile(String fname);
    public native int read(long lFileRef, byte[] abData, int iOffset, int iLen);
    public native void write(long lFileRef, byte[] abData, int iOffset, int iLen);
    public native long skip(long lFileRef, long lOffset);
    public native void closeFile(long lFileRef);

    public native long getDataSize(String src); //get the data fork's size
    public native long getResourceSize(String src); //get the resource fork's size
    public native boolean mkdir(String parent_path, String dir_name, boolean is_recursive); // is_recursive: if parent directory is not there, create it
    public native void getAllForks(String src, MacFileList forks); //collect the forks of the file
    
    // get finder info as text
    public final String getFileInfo(String sSrc)
        throws FileNotFoundException
    {
        try
        {
            // A null result means the file has no Finder info and gives an empty string rather
            // than an exception.
            byte[] abData = getInfo(sSrc);
            if (abData == null)
                return "";
            else
                return Decoder.bytesToString(abData);
        }
        catch (FileNotFoundException expt)
        {
            // FileNotFoundException is a subclass of IOException, so it is caught first to reach
            // the caller; any other IOException yields an empty string.
            throw expt;
        }
        catch (IOException expt)
        {
            return "";
        }
    }
    
    // set finder info
    public final void restoreFileInfo(String sSrc, String sFileInfo)
        throws FileInfoExpt
    {
        try
        {
            // Decoder turns the text back into bytes, reversing getFileInfo. Only FileInfoExpt
            // reaches the caller; a missing file or any other IOException is ignored.
            setInfo(sSrc, Decoder.stringToBytes(sFileInfo));
        }
        catch (FileInfoExpt expt)
        {
            throw expt;
        }
        catch (FileNotFoundException expt)
        {
            //nothing to restore
        }
        catch (IOException expt)
        {
        }
    }

    // finder info as text, as a restore compares it
    public final String getResourceInfo(String sSrc)
        throws UtilException
    {
        try
        {
            return getFileInfo(sSrc);
        }
        catch (FileNotFoundException expt)
        {
            // The message gets a "[MacUtil] " prefix; other read errors already come back from
            // getFileInfo as an empty string.
            throw new UtilException("[MacUtil] " + expt.getMessage());
        }
    }

    // set finder info, as a restore sets it
    public final void setResourceInfo(String sSrc, String sFileInfo)
        throws UtilException
    {
        try
        {
            restoreFileInfo(sSrc, sFileInfo);
        }
        catch (FileInfoExpt expt)
        {
            // Only FileInfoExpt can arrive here, because restoreFileInfo swallows IOExceptions.
            throw new UtilException("[MacUtil] " + expt.getMessage());
        }
    }

    // set finder info over the one the file has
    public final void replaceResourceInfo(String sSrc, String sFileInfo)
        throws UtilException
    {
        setResourceInfo(sSrc, sFileInfo);
    }

    // copy the file's resource to fork
    public final long getForkFile(String sSrc, String sFork)
        throws FileNotFoundException
    {
        // Directories report size 0 without any native call.
        if (new File(sSrc).isDirectory()) //do not include directory
            return 0;
        
        try
        {
            File file = new File(sFork);
            
            // The fork file is created empty first, so the native call always gets an existing
            // target path.
            if (! file.exists())
                file.createNewFile();

            return buildForkFile(sSrc, sFork);
        }
        catch (FileNotFoundException expt)
        {
            throw new FileNotFoundException("[MacUtil] " + expt.getMessage());
        }
        catch (IOException expt)
        {
            // Any other IOException, such as a failing createNewFile, reports size 0 instead of an
            // error.
            return 0;
        }
    }
    
    // copy the file
    public static final void copy(String sSrcFile, String sDestFile)
    {
        File file = new File(sDestFile);
        // The destination and its parent folders are created before the native copy runs.
        if (! file.exists())
            createFile(file);

        copyFile(sSrcFile, file.getAbsolutePath());
    }
    
    // create a file return true if we can create the file
    public static final boolean createFile(File file)
    {
        // An absolute path gives a non-null parent even for a bare name such as "a.txt".
        file = file.getAbsoluteFile();
        File parent = file.getParentFile();
        if (!parent.exists())
            FileUtil.mkdirs(parent, true);

        return createFile(file.getParent(), file.getName());
    }

    // create the directory given by its full path
    public final boolean mkdir(String src, boolean is_recursive)
    {
        File file = new File(src);
        // Splits the path, so "/Users/a/b" becomes parent "/Users/a" and name "b" for the native
        // overload.
        return mkdir(file.getParent(), file.getName(), is_recursive);
    }

    // get all the volumes
    public final MacFileList getVolumes()
    {
        MacFileList list = new MacFileList();
        getAllVolume(list);
        return list;
    }
    
    /**
     * Size counts both forks and actual size only the data fork: a 1000-byte data fork and a
     * 200-byte resource fork give 1200 and 1000. The directory flag and last-modified time come
     * from java.io.File, and a missing file surfaces as FileNotFoundException from getFileInfo.
     */
    public final MacFileList.MacFile getFile(String sSrc)
        throws FileNotFoundException
    {
        File file = new File(sSrc);
        long lDataSize = getDataSize(sSrc);
        long lResourceSize = getResourceSize(sSrc);
        String sFileInfo = getFileInfo(sSrc);
        
        return new MacFileList.MacFile(sSrc, sFileInfo, file.isDirectory(), lDataSize + lResourceSize, file.lastModified(), lDataSize);
    }

}
