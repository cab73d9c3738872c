/*
 * Collects Windows registry entries as nodes, each with a backslash-joined path and a type. The
 * type is HKEY for a root, SUB_KEY for a key below it, or VALUE for a named value. Value nodes
 * come in four subclasses that hold binary, REG_SZ, REG_MULTI_SZ or DWORD data. Callers add the
 * roots with addKeyNodes and build deeper entries from a root name, an optional middle path and a
 * final name. Nodes sort by path.
 */
package com.ixdaria.afc.util;

import java.util.Vector;

public class WinRegistryList extends Vector
{
    private static final int INIT_SIZE = 64;
    
    // type of registry
    public static final String HKEY = "HKEY";
    public static final String SUB_KEY = "SUB_KEY";
    public static final String VALUE = "VALUE";

    // root key
    public static final String HKEY_CLASSES_ROOT = "HKEY_CLASSES_ROOT";
    public static final String HKEY_CURRENT_CONFIG = "HKEY_CURRENT_CONFIG";
    public static final String HKEY_CURRENT_USER = "HKEY_CURRENT_USER";
    public static final String HKEY_DYN_DATA = "HKEY_DYN_DATA";
    public static final String HKEY_LOCAL_MACHINE = "HKEY_LOCAL_MACHINE";
    public static final String HKEY_PERFORMANCE_DATA = "HKEY_PERFORMANCE_DATA";
    public static final String HKEY_PERFORMANCE_NLSTEXT = "HKEY_PERFORMANCE_NLSTEXT";
    public static final String HKEY_PERFORMANCE_TEXT = "HKEY_PERFORMANCE_TEXT";
    public static final String HKEY_USERS = "HKEY_USERS";
    
    /**
     * Joins the parts of every node path.
     */
    public static final String REGISTRY_SEPARATOR = "\\";

    public final void addKeyNodes()
    {
        // Adds five of the nine root names, in this fixed order. The performance and dynamic-data
        // roots are never added, because the private addNode is called only from here.
        addNode(HKEY_CLASSES_ROOT);
        addNode(HKEY_CURRENT_USER);
        addNode(HKEY_LOCAL_MACHINE);
        addNode(HKEY_USERS);
        addNode(HKEY_CURRENT_CONFIG);
    }

    // add the registry key node into registry list
    private final void addNode(String sPath)
    {
        add(new WinRegistryNode(sPath, HKEY));
    }
    
    //add the sub key node into registry list
    public final void addNode(String sRootKey, String sDelimitedByBackSlash, String sSubkey)
    {
        String sPath = null;
        // A null or empty middle path joins the root and subkey directly: "HKEY_CURRENT_USER",
        // null and "Software" give "HKEY_CURRENT_USER\Software". With "Software\Vendor" as the
        // middle path and "App" as the last part, the result is
        // "HKEY_CURRENT_USER\Software\Vendor\App".
        if (sDelimitedByBackSlash == null || sDelimitedByBackSlash.equals(""))
        {
            sPath = sRootKey + REGISTRY_SEPARATOR + sSubkey;
        }
        else
        {
            sPath = sRootKey + REGISTRY_SEPARATOR + sDelimitedByBackSlash + REGISTRY_SEPARATOR + sSubkey;
        }
        
        add(new WinRegistryNode(sPath, SUB_KEY));
    }

    // add the byte[] node into registry list
    public final void addByteNode(String sRootKey, String sDelimitedByBackSlash, String sValueName, byte[] abData)
    {        
        // Same path rule as addNode, with the value name last. The node keeps the array reference
        // it is given, so later changes to the array show through getData.
        String sPath = (sDelimitedByBackSlash == null || sDelimitedByBackSlash.equals(""))
            ? sRootKey + REGISTRY_SEPARATOR + sValueName
            : sRootKey + REGISTRY_SEPARATOR + sDelimitedByBackSlash + REGISTRY_SEPARATOR + sValueName;
        add(new WinRegistryByteNode(sPath, VALUE, abData));
    }

    // add the String(reg_sz) node into registry list
    public final void addStringNode(String sRootKey, String sDelimitedByBackSlash, String sValueName, String sData)
    {
        // Same path rule; the node is typed VALUE and holds the REG_SZ text.
        String sPath = (sDelimitedByBackSlash == null || sDelimitedByBackSlash.equals(""))
            ? sRootKey + REGISTRY_SEPARATOR + sValueName
            : sRootKey + REGISTRY_SEPARATOR + sDelimitedByBackSlash + REGISTRY_SEPARATOR + sValueName;
        add(new WinRegistryStringNode(sPath, VALUE, sData));
    }

    // add the String(reg_multi_sz) node into registry list
    public final void addMultiStringNode(String sRootKey, String sDelimitedByBackSlash, String sValueName, String[] asData)
    {
        String sPath = (sDelimitedByBackSlash == null || sDelimitedByBackSlash.equals(""))
            ? sRootKey + REGISTRY_SEPARATOR + sValueName
            : sRootKey + REGISTRY_SEPARATOR + sDelimitedByBackSlash + REGISTRY_SEPARATOR + sValueName;
        add(new WinRegistryMultiStringNode(sPath, VALUE, asData));
    }
    
    // add DWORD into registry list
    public final void addDwordNode(String sRootKey, String sDelimitedByBackSlash, String sValueName, long lData)
    {
        // The DWORD is held in a long, so unsigned 32-bit values up to 4294967295 stay positive.
        String sPath = (sDelimitedByBackSlash == null || sDelimitedByBackSlash.equals(""))
            ? sRootKey + REGISTRY_SEPARATOR + sValueName
            : sRootKey + REGISTRY_SEPARATOR + sDelimitedByBackSlash + REGISTRY_SEPARATOR + sValueName;
        add(new WinRegistryDWORDNode(sPath, VALUE, lData));
    }
    
    public WinRegistryList()
    {
        // Grows by the initial size each time, for example 64, 128, 192 slots.
        super(INIT_SIZE, INIT_SIZE);
    }

    public WinRegistryList(int iCapacity)
    {
        super(iCapacity, iCapacity);
    }

    public static class WinRegistryByteNode 
        extends WinRegistryNode 
    {
        private byte[] abData;

        public WinRegistryByteNode(String sPath, String sKeyType, byte[] abData)
        {
            super(sPath,sKeyType);                
            this.abData = abData;
        }

        public final byte[] getData() 
        {
            return abData;
        }
    }

    public static class WinRegistryDWORDNode 
        extends WinRegistryNode 
    {
        private long lDWORD;

        public WinRegistryDWORDNode(String sPath, String sKeyType, long lDWORD)
        {
            super(sPath, sKeyType);
            this.lDWORD = lDWORD;
        }

        public final long getDWORD() 
        {
            return lDWORD;
        }
    }

    public static class WinRegistryMultiStringNode 
        extends WinRegistryNode 
    {
        private String[] asMultiReg_sz;

        public WinRegistryMultiStringNode(String sPath, String sKeyType, String[] asMultiReg_sz)
        {
            super(sPath,sKeyType);
            this.asMultiReg_sz = asMultiReg_sz;
        }

        public final String[] getMultiReg_sz()
        {
            return asMultiReg_sz;
        }
    }

    /**
     * Path and type live in this base class and drive sorting; the subclasses add only their data.
     */
    public static class WinRegistryNode
        implements Comparable
    {
        private String sPath;
        private String sType;

        public WinRegistryNode(String sPath, String sType)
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
            // Nodes of any subclass compare by path alone, in String order. A null argument counts
            // as equal, and an argument that is not a node throws ClassCastException.
            if (oFile == null)
                return 0;
            WinRegistryNode file = (WinRegistryNode)oFile;
            return sPath.compareTo(file.sPath);
        }    

    }

    public static class WinRegistryStringNode
        extends WinRegistryNode 
    {
        private String sReg_sz;

        public WinRegistryStringNode(String sPath, String sKeyType, String sReg_sz)
        {
            super(sPath,sKeyType);        
            this.sReg_sz = sReg_sz;
        }

        public final String getReg_sz() 
        {
            return sReg_sz;
        }
    }
}
