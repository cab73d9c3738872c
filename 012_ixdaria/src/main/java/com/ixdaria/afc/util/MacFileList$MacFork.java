package com.ixdaria.afc.util;

public class MacFileList$MacFork
{
    private byte[] abForkInfo;
    private long lForkRef;
    private long lForkSize = 0;

    public MacFileList$MacFork(byte[] abForkInfo, long lForkRef, long lForkSize)
    {
        this.abForkInfo = abForkInfo;
        this.lForkRef = lForkRef;
        this.lForkSize = lForkSize;
    }
    
    public final byte [] getInfo() { return abForkInfo; }
    public final long getRef() { return lForkRef; }
    public final long getForkSize() { return lForkSize; }
}
