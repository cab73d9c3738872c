package com.ixdaria.afc.util;

import java.util.Vector;

public class WinFileList extends Vector
{
    private static final int INIT_SIZE = 64;

    public WinFileList()
    {
        super(INIT_SIZE, INIT_SIZE);
    }

    public WinFileList(int iCapacity)
    {
        super(iCapacity, iCapacity);
    }

    public final void addFile(String sPath, boolean bDir, long lSize, long lLastModified)
    {
        add(new WinFileList$WinFile(sPath, bDir, lSize, lLastModified));
    }
    
    public final void addFile(String sPath, boolean bDir, long lSize, long lLastModified, int iAttr, String sSecurityDescriptor)
    {
        addFile(sPath, bDir, lSize, lLastModified, iAttr, sSecurityDescriptor, false);
    }
    
    public final void addFile(String sPath, boolean bDir, long lSize, long lLastModified, int iAttr, String sSecurityDescriptor, boolean bSymbolicLink)
    {
        add(new WinFileList$WinFile(sPath, bDir, lSize, lLastModified, iAttr, sSecurityDescriptor));
    }
}
