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
    
    public static final String REGISTRY_SEPARATOR = "\\";

    public final void addKeyNodes()
    {
        addNode(HKEY_CLASSES_ROOT);
        addNode(HKEY_CURRENT_USER);
        addNode(HKEY_LOCAL_MACHINE);
        addNode(HKEY_USERS);
        addNode(HKEY_CURRENT_CONFIG);
    }

    // add the registry key node into registry list
    private final void addNode(String sPath)
    {
        add(new WinRegistryList$WinRegistryNode(sPath, HKEY));
    }
    
    //add the sub key node into registry list
    public final void addNode(String sRootKey, String sDelimitedByBackSlash, String sSubkey)
    {
        String sPath = null;
        if (sDelimitedByBackSlash == null || sDelimitedByBackSlash.equals(""))
        {
            sPath = sRootKey + REGISTRY_SEPARATOR + sSubkey;
        }
        else
        {
            sPath = sRootKey + REGISTRY_SEPARATOR + sDelimitedByBackSlash + REGISTRY_SEPARATOR + sSubkey;
        }
        
        add(new WinRegistryList$WinRegistryNode(sPath, SUB_KEY));
    }

    // add the byte[] node into registry list
    public final void addByteNode(String sRootKey, String sDelimitedByBackSlash, String sValueName, byte[] abData)
    {        
        String sPath = sRootKey + REGISTRY_SEPARATOR + sDelimitedByBackSlash + REGISTRY_SEPARATOR + sValueName;
        add(new WinRegistryList$WinRegistryByteNode(sPath, VALUE, abData));
    }

    // add the String(reg_sz) node into registry list
    public final void addStringNode(String sRootKey, String sDelimitedByBackSlash, String sValueName, String sData)
    {
        String sPath = sRootKey + REGISTRY_SEPARATOR + sDelimitedByBackSlash + REGISTRY_SEPARATOR + sValueName;
        add(new WinRegistryList$WinRegistryStringNode(sPath, VALUE, sData));
    }

    // add the String(reg_multi_sz) node into registry list
    public final void addMultiStringNode(String sRootKey, String sDelimitedByBackSlash, String sValueName, String[] asData)
    {
        String sPath = sRootKey + REGISTRY_SEPARATOR + sDelimitedByBackSlash + REGISTRY_SEPARATOR + sValueName;
        add(new WinRegistryList$WinRegistryMultiStringNode(sPath, VALUE, asData));
    }
    
    // add DWORD into registry list
    public final void addDwordNode(String sRootKey, String sDelimitedByBackSlash, String sValueName, long lData)
    {
        String sPath = sRootKey + REGISTRY_SEPARATOR + sDelimitedByBackSlash + REGISTRY_SEPARATOR + sValueName;
        add(new WinRegistryList$WinRegistryDWORDNode(sPath, VALUE, lData));
    }
    
    public WinRegistryList()
    {
        super(INIT_SIZE, INIT_SIZE);
    }

    public WinRegistryList(int iCapacity)
    {
        super(iCapacity, iCapacity);
    }
}
