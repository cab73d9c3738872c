/*
 * Iterates over the entry names in a folder, either through a native platform subclass or, in this
 * class, by listing the whole folder into memory with File.listFiles. openFolderWithOptions takes
 * the Java path when a property, the argument or disabled native access forces it, and otherwise
 * chooses by platform flag, with the Unix-like systems sharing one subclass. Callers can call
 * release when done, and finalize calls it as well.
 */
package com.ixdaria.ani.fsutil;

import com.ixdaria.backup.Platform;

import java.io.File;
import java.util.NoSuchElementException;

public class FolderIterator implements java.util.Iterator
{
    protected static final boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.ani.fsutil.FolderIterator.debug"));
    protected static final boolean forceJava    = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.ani.fsutil.FolderIterator.javaOnly")); // true = use File.listFiles() instead of native iteration

    private File[] files;
    private int index;

    protected FolderIterator()
    {
    }

    /**
     * With isLoadNative true, only the library is loaded and files stays null, so these base
     * methods report no elements unless a subclass overrides them.
     */
    protected FolderIterator(String folder, boolean isLoadNative)
    {
        if (isLoadNative)
        {
            NativeLibLoader.loadLibrary();
        }
        else
        {
            if (debugEnabled) System.out.println("[FolderIterator.init] Using java File.listFiles() for " + folder + " which loads all file objects into memory");
            // listFiles returns null when the path is not a directory or cannot be read, and
            // hasNext then treats the folder as empty.
            files = new File(folder).listFiles();
            index = 0;
        }
    }

    public static FolderIterator openFolder(String folder)
    {
        return openFolderWithOptions(folder, false);
    }

    public static FolderIterator openFolderWithOptions(String folder, boolean useJavaOnly)
    {
        if (forceJava || useJavaOnly || Platform.isNativeDisabled)
        {
            // java-only listing
            return new FolderIterator(folder, false);
        }
        else if (NativeLibLoader.isWindows)
        {
            return new FolderIteratorWin(folder);
        }
        else if (NativeLibLoader.isLinux   ||
                 NativeLibLoader.isFreeBsd ||
                 NativeLibLoader.isNetBsd  ||
                 NativeLibLoader.isSolaris)
        {
            return new FolderIteratorNix(folder);
        }
        else if (NativeLibLoader.isMac)
        {
            return new FolderIteratorMac(folder);
        }
        else
        {
            return new FolderIterator(folder, false);
        }
    }

    public boolean hasNext()
    {
        if (files == null || index >= files.length)
        {
            return false;
        }
        return true;
    }

    public Object next()
    {
        if (files == null || index == files.length)
        {
            throw new NoSuchElementException("[FolderIterator.next] No more elements");
        }
        // Returns the bare name, not the full path, and moves the index forward one entry per
        // call.
        return files[index++].getName();
    }

    public void remove()
    {
        throw new UnsupportedOperationException("[FolderIterator.remove] not supported");
    }

    public void release()
    {
    }

    protected void finalize()
    {
        release();
    }
}
