package com.ixdaria.afc.util;

import java.io.File;
import java.util.Vector;

public class MacFileList extends Vector
{
    private static final int INIT_SIZE = 64;

    public MacFileList()
    {
        super(INIT_SIZE, INIT_SIZE);
    }

    public MacFileList(int iCapacity)
    {
        super(iCapacity, iCapacity);
    }


    public final void addFile(String sPath, String sFileInfo, boolean bDir, long lSize, long lLastModified, long lActualFileSize)
    {
        add(new MacFile(sPath, sFileInfo, bDir, lSize, lLastModified, lActualFileSize));
    }

    public final void addDrive(String sPath, String sDeviceType, long lSize, long lFreeBytes, int iSerialNo)
    {
        add(new MacDrive(sPath, sDeviceType, lSize, lFreeBytes, iSerialNo));
    }
    
    public final void addFork(byte[] abForkInfo, long lForkRef, long lForkSize)
    {
        if (lForkSize > 0) //do not include zero size fork
            add(new MacFork(abForkInfo, lForkRef, lForkSize));
    }

    public static class MacFile extends File
    {
        private String sPath;
        private String sFileInfo;
        private boolean bDir;
        private long lSize; //include data fork and resource fork's size.
        private long lLastModified;
        private long lActualSize; //just data fork's size.

        public MacFile(String sPath, boolean bDir, long lSize, long lLastModified, long lActualSize)
        {
            this(sPath, "", bDir, lSize, lLastModified, lActualSize);
        }

        public MacFile(String sPath, String sFileInfo, boolean bDir, long lSize, long lLastModified, long lActualSize)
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
        public final int compareTo(MacFile file)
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

    // a drive as the native listing gives it
    public static class MacDrive extends File
    {
        private String sDeviceType;
        private long lSize;
        private long lFreeBytes;
        private int iSerialNo;

        public MacDrive(String sPath, String sDeviceType, long lSize, long lFreeBytes, int iSerialNo)
        {
            super(sPath);
            this.sDeviceType = sDeviceType;
            this.lSize = lSize;
            this.lFreeBytes = lFreeBytes;
            this.iSerialNo = iSerialNo;
        }
    }

    public static class MacFork
    {
        private byte[] abForkInfo;
        private long lForkRef;
        private long lForkSize = 0;

        public MacFork(byte[] abForkInfo, long lForkRef, long lForkSize)
        {
            this.abForkInfo = abForkInfo;
            this.lForkRef = lForkRef;
            this.lForkSize = lForkSize;
        }

        public final byte [] getInfo() { return abForkInfo; }
        public final long getRef() { return lForkRef; }
        public final long getForkSize() { return lForkSize; }
    }
}
