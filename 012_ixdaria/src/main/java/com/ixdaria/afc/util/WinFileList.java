/*
 * Holds a growable list of Windows file entries. Each entry is a WinFile with a path, a directory
 * flag, a size, a last-modified time, attribute bits, security descriptor text and a link flag.
 * Entries are added through the addFile overloads and sort by path.
 */
package com.ixdaria.afc.util;

import java.util.Vector;

public class WinFileList extends Vector
{
    private static final int INIT_SIZE = 64;

    public WinFileList()
    {
        // The capacity increment equals the initial size, so the list grows linearly: 64, 128, 192
        // slots.
        super(INIT_SIZE, INIT_SIZE);
    }

    public WinFileList(int iCapacity)
    {
        super(iCapacity, iCapacity);
    }

    public final void addFile(String sPath, boolean bDir, long lSize, long lLastModified)
    {
        // Entries added without attributes get -1 as the attribute value and an empty security
        // descriptor.
        add(new WinFile(sPath, bDir, lSize, lLastModified));
    }
    
    public final void addFile(String sPath, boolean bDir, long lSize, long lLastModified, int iAttr, String sSecurityDescriptor)
    {
        // Entries added through this overload are never marked as links.
        addFile(sPath, bDir, lSize, lLastModified, iAttr, sSecurityDescriptor, false);
    }
    
    public final void addFile(String sPath, boolean bDir, long lSize, long lLastModified, int iAttr, String sSecurityDescriptor, boolean bSymbolicLink)
    {
        add(new WinFile(sPath, bDir, lSize, lLastModified, iAttr, sSecurityDescriptor, bSymbolicLink));
    }

    public static class WinFile
        implements Comparable
    {
        private String sPath;
        private String sSecurityDescriptor;
        private int iFileAttr;
        private boolean bDir;
        private long lSize;
        private long lLastModified;
        private boolean bLink;

        public WinFile(String sPath, boolean bDir, long lSize, long lLastModified)
        {
            this(sPath, bDir, lSize, lLastModified, -1, "");
        }

        public WinFile(String sPath, boolean bDir, long lSize, long lLastModified, int iFileAttr, String sSecurityDescriptor)
        {
            this(sPath, bDir, lSize, lLastModified, iFileAttr, sSecurityDescriptor, false);
        }

        public WinFile(String sPath, boolean bDir, long lSize, long lLastModified, int iFileAttr, String sSecurityDescriptor, boolean bLink)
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
            // Returns only the path, so printing an entry or the list shows paths.
            return sPath;
        }

        // compare this with another WinFile object
        public final int compareTo(Object oFile)
        {
            // A null argument counts as equal, and an argument that is not a WinFile throws
            // ClassCastException. Entries are ordered by comparing their paths as Strings, which
            // is case-sensitive.
            if (oFile == null)
                return 0;
            WinFile file = (WinFile)oFile;
            return sPath.compareTo(file.sPath);
        }    
    }
}
