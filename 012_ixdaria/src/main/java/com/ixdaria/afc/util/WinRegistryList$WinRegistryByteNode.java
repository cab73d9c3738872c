package com.ixdaria.afc.util;

public class WinRegistryList$WinRegistryByteNode 
    extends WinRegistryList$WinRegistryNode 
{
    private byte[] abData;
        
    public WinRegistryList$WinRegistryByteNode(String sPath, String sKeyType, byte[] abData)
    {
        super(sPath,sKeyType);                
        this.abData = abData;
    }

    public final byte[] getData() 
    {
        return abData;
    }
}
