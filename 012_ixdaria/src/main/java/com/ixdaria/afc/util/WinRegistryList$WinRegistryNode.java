package com.ixdaria.afc.util;

public class WinRegistryList$WinRegistryNode
    implements Comparable
{
    private String sPath;
    private String sType;
    
    public WinRegistryList$WinRegistryNode(String sPath, String sType)
    {
        this.sPath = sPath;
        this.sType = sType;
    }

    public final String getPath()
    {
        return sPath;
    }

    public final String getType()
    {
        return sType;
    }

    // compare this with another registry node
    public final int compareTo(Object oFile)
    {
        if (oFile == null)
            return 0;
        WinRegistryList$WinRegistryNode file = (WinRegistryList$WinRegistryNode)oFile;
        return sPath.compareTo(file.sPath);
    }    

}
