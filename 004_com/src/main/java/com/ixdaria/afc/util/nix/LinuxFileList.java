/*
 * A NixFileList whose entries also carry a security context string besides owner, group, mode,
 * link and directory flags, size and timestamp.
 */
package com.ixdaria.afc.util.nix;

import com.ixdaria.backup.FileUtil;

import java.io.File;

public class LinuxFileList extends NixFileList
{
    /**
     * Starts at the parent's capacity of 64, which the parent also uses as its growth step.
     */
    public LinuxFileList()
    {
        this(NixFileList.INIT_SIZE);
    }

    public LinuxFileList(int iSize)
    {
        super(iSize);
    }

    /**
     * Works out the symbolic-link flag from the path on disk through FileUtil, then forwards to
     * the full overload.
     */
    public final void addFile(String path,
                              int uid,
                              int guid,
                              int iMode,
                              boolean bIsDirectory,
                              long iSize,
                              long lastModified,
                              String securityContext)
    {
        addFile(path, uid, guid, iMode, bIsDirectory, FileUtil.isSymbolicLink(new File(path)), iSize, lastModified, securityContext);
    }

    /**
     * Each call appends one LinuxFileList$LinuxFile; it does not check for an entry with the same
     * path.
     */
    public final void addFile(String path,
                              int uid,
                              int guid,
                              int iMode,
                              boolean bIsDirectory,
                              boolean bIsSymbolicLink,
                              long iSize,
                              long lastModified,
                              String securityContext)
    {
        add(new LinuxFileList$LinuxFile(path, uid, guid, iMode, bIsDirectory, bIsSymbolicLink, iSize, lastModified, securityContext));
    }


}
