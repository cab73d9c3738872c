package com.ixdaria.afc.util;

public class WinRegistryList$WinRegistryStringNode
    extends WinRegistryList$WinRegistryNode 
{
    private String sReg_sz;

    public WinRegistryList$WinRegistryStringNode(String sPath, String sKeyType, String sReg_sz)
    {
        super(sPath,sKeyType);        
        this.sReg_sz = sReg_sz;
    }

    public final String getReg_sz() 
    {
        return sReg_sz;
    }
}
