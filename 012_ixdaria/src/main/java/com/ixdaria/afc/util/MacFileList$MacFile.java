package com.ixdaria.afc.util;

import java.io.File;

public class MacFileList$MacFile extends File
{
    private String sPath;
    private String sFileInfo;
    private boolean bDir;
    private long lSize; //include data fork and resource fork's size.
    private long lLastModified;
    private long lActualSize; //just data fork's size.

    public MacFileList$MacFile(String sPath, boolean bDir, long lSize, long lLastModified, long lActualSize)
    {
        this(sPath, "", bDir, lSize, lLastModified, lActualSize);
    }
        
    public MacFileList$MacFile(String sPath, String sFileInfo, boolean bDir, long lSize, long lLastModified, long lActualSize)
    {
        super(sPath);
        this.sPath = sPath;
        this.sFileInfo = sFileInfo;
        this.bDir = bDir;
        this.lSize = lSize;
        this.lLastModified = lLastModified;
        this.lActualSize = lActualSize;
    }

    // return the file pathname
    public final String getPath()
    {
        return sPath;
    }

    // return the file attributes
    public final String getFileInfo()
    {
        return sFileInfo;
    }

    // return a boolean value to indicate if the file is a directory, or a file
    public final boolean isDir()
    {
        return bDir;
    }

    // return the file size including the data fork and resource fork
    public final long getSize()
    {
        return lSize;
    }

    // return the last modified time
    public final long getLastModified()
    {
        return lLastModified;
    }

    // return the actual file size without resource fork
    public final long getActualFileSize()
    {
        return lActualSize;
    }

    // compare this with another MacFile object
    public final int compareTo(MacFileList$MacFile file)
    {
        if (file == null)
            return 0;
        return sPath.compareTo(file.sPath);
    }

    // compare this with another File object
    public final int compareTo(File file)
    {
        if (file == null)
            return 0;
        return sPath.compareTo(file.getPath());
    }
}
