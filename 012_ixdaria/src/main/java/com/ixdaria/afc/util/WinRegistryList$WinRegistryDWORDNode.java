package com.ixdaria.afc.util;

public class WinRegistryList$WinRegistryDWORDNode 
    extends WinRegistryList$WinRegistryNode 
{
    private long lDWORD;

    public WinRegistryList$WinRegistryDWORDNode(String sPath, String sKeyType, long lDWORD)
    {
        super(sPath, sKeyType);
        this.lDWORD = lDWORD;
    }

    public final long getDWORD() 
    {
        return lDWORD;
    }
}
