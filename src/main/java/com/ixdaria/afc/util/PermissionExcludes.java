package com.ixdaria.afc.util;

/**
 * The paths whose attributes a restore leaves as they are (it sets only their permissions): the
 * roots of the local file systems.
 */
public class PermissionExcludes extends FileOps {

    public static String[] getPaths() {
        return listRoots();
    }
}
