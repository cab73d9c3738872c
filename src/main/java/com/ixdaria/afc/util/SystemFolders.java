package com.ixdaria.afc.util;

/**
 * The folders whose attributes a restore leaves as they are: the roots of the local file systems.
 */
public class SystemFolders extends FileOps {

    public static String[] getProtectedFolders() {
        return listRoots();
    }
}
