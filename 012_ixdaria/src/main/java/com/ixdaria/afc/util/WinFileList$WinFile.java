package com.ixdaria.afc.util;

public class WinFileList$WinFile
    implements Comparable
{
    private String sPath;
    private String sSecurityDescriptor;
    private int iFileAttr;
    private boolean bDir;
    private long lSize;
    private long lLastModified;
    private boolean bLink;
    
    public WinFileList$WinFile(String sPath, boolean bDir, long lSize, long lLastModified)
    {
        this(sPath, bDir, lSize, lLastModified, -1, "");
    }
    
    public WinFileList$WinFile(String sPath, boolean bDir, long lSize, long lLastModified, int iFileAttr, String sSecurityDescriptor)
    {
        this(sPath, bDir, lSize, lLastModified, iFileAttr, sSecurityDescriptor, false);
    }
    
    public WinFileList$WinFile(String sPath, boolean bDir, long lSize, long lLastModified, int iFileAttr, String sSecurityDescriptor, boolean bLink)
    {
        this.sPath = sPath;
        this.bDir = bDir;
        this.lSize = lSize;
        this.lLastModified = lLastModified;
        this.iFileAttr = iFileAttr;
        this.sSecurityDescriptor = sSecurityDescriptor;
        this.bLink = bLink;
    }

    public final String getSecurityDescriptor()
    {
        return sSecurityDescriptor;
    }
    
    public final int getFileAttr()
    {
        return iFileAttr;
    }
    
    // return the file pathname
    public final String getPath()
    {
        return sPath;
    }

    // return a boolean value to indicate if the file is a directory, or a file
    public final boolean isDir()
    {
        return bDir;
    }

    // return the file size
    public final long getSize()
    {
        return lSize;
    }

    // return the last modified time
    public final long getLastModified()
    {
        return lLastModified;
    }
    
    public final boolean isLink()
    {
        return bLink;
    }

    public final String toString()
    {
        return sPath;
    }

    // compare this with another WinFile object
    public final int compareTo(Object oFile)
    {
        if (oFile == null)
            return 0;
        WinFileList$WinFile file = (WinFileList$WinFile)oFile;
        return sPath.compareTo(file.sPath);
    }    
}
