package com.ixdaria.afc.util;

public class WinRegistryList$WinRegistryMultiStringNode 
    extends WinRegistryList$WinRegistryNode 
{
    private String[] asMultiReg_sz;

    public WinRegistryList$WinRegistryMultiStringNode(String sPath, String sKeyType, String[] asMultiReg_sz)
    {
        super(sPath,sKeyType);
        this.asMultiReg_sz = asMultiReg_sz;
    }

    public final String[] getMultiReg_sz()
    {
        return asMultiReg_sz;
    }
}
