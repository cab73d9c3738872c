package com.ixdaria.afc.util;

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
        add(new MacFileList$MacFile(sPath, sFileInfo, bDir, lSize, lLastModified, lActualFileSize));
    }

    public final void addDrive(String sPath, String sDeviceType, long lSize, long lFreeBytes, int iSerialNo)
    {
        add(new MacFileList$MacDrive(sPath, sDeviceType, lSize, lFreeBytes, iSerialNo));
    }
    
    public final void addFork(byte[] abForkInfo, long lForkRef, long lForkSize)
    {
        if (lForkSize > 0) //do not include zero size fork
            add(new MacFileList$MacFork(abForkInfo, lForkRef, lForkSize));
    }
}
