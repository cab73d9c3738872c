/*
 * A growable Vector of NixFileList$NixFile records for Unix-like systems, filled one entry per
 * addFile call. NixUtil.listFiles passes one to native code to fill.
 */
package com.ixdaria.afc.util.nix;

import com.ixdaria.backup.FileUtil;

import java.io.File;
import java.util.Vector;

public class NixFileList
    extends Vector
{

    /**
     * Serves as the starting capacity and, through the one-argument constructor, as the growth
     * step, so the capacity grows 64, 128, 192 rather than doubling.
     */
    protected final static int INIT_SIZE = 64;
    public final static String DEFAULT_SECURITY_CONTEXT = "";

    public NixFileList()
    {
        this(INIT_SIZE);
    }

    public NixFileList(int iSize)
    {
        this(iSize, iSize);
    }

    public NixFileList(int iSize, int iIncrement)
    {
        super(iSize, iIncrement);
    }

    /**
     * Checks the path on disk for a symbolic link and forwards to the overload that takes the flag
     * directly.
     */
    public final void addFile(String path,
                              int uid,
                              int guid,
                              int iMode,
                              boolean bIsDirectory,
                              long iSize,
                              long lastModified)
    {

        addFile(path, uid, guid, iMode, bIsDirectory, FileUtil.isSymbolicLink(new File(path)), iSize, lastModified);
    }

    /**
     * Appends one NixFileList$NixFile; it does not check for an existing entry on the same path.
     */
    public final void addFile(String path,
                              int uid,
                              int guid,
                              int iMode,
                              boolean bIsDirectory,
                              boolean bIsSymbolicLink,
                              long iSize,
                              long lastModified)
    {
        add(new NixFileList$NixFile(path, uid, guid, iMode, bIsDirectory, bIsSymbolicLink, iSize, lastModified));
    }
}
