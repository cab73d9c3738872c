package com.ixdaria.backup;

/**
* This class is for helping file path handling
*/
public class PathUtil
{
    // prevent instantiation
    private PathUtil(){}

    /**
     * Return true if the path has no separator of the other platform, as a local path must
     */
    public static final boolean isValidPath(String sPath) {
        return LocalBackupSettings.isValidPath(sPath);
    }

    /**
     * Return true if the path is an absolute path
     */
    public static final boolean isAbsolutePath(String sPath) {
        // A path whose second character is a colon counts as absolute, so both C:\dir and C:dir
        // return true. An empty string returns false.
        if (sPath.startsWith("/")) {
            // UNIX File system
            return true;
        }
        else if (sPath.length() > 1 && sPath.charAt(1) == ':') {
            // Windows File System
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Return the parent path of the given file/path. The last separator is included
     * If it has no parent, a zero-length string will be returned
     */
    public static final String getParentPath(String sPath) {
        int iSlashIdx = sPath.lastIndexOf("/");
        int iMaxIdx = findSeparatorIndex(sPath);
        return sPath.substring(0, (iSlashIdx > iMaxIdx ? iSlashIdx + 1: iMaxIdx + 1));
    } 

    /**
     * Find the index of the last '\' separator. A '\' followed by a space is skipped,
     * unless it is the last character of the path.
     * 
     * @param sPath  The path
     * @return Return the index of the last path separator. If it has no path separator, return -1
     */
    private static final int findSeparatorIndex(String sPath) {
        // search from the end of the path
        int iIdx = sPath.length() - 1;
        do {
            // For a\b\ c, the backslash before the space is skipped and index 1 is returned.
            iIdx = sPath.lastIndexOf("\\", iIdx);
            if (iIdx == -1) {
                // not found the serparator
                break;
            }
            else if(iIdx == (sPath.length() - 1)) {
                // a separator at the end of the path is accepted
                break;
            }
            else if (sPath.charAt(iIdx + 1) == ' ') {
                // skip a '\' followed by a space
                iIdx--;
                continue;
            }
            else {
                break;
            }
        } while (iIdx >= 0);

        return iIdx;
    }

    /**
     * Return the file Name of the given file/path.
     * If it has no File Name, a zero-length string will be returned
     */
    public static final String getFileName(String sPath) {
        int iSlashIdx = sPath.lastIndexOf("/");
        int iMaxIdx = findSeparatorIndex(sPath);
        // A path ending in a separator gives an empty name. For dir\ name.txt no separator counts,
        // so the whole string is returned.
        return sPath.substring(iSlashIdx > iMaxIdx ? iSlashIdx + 1: iMaxIdx + 1) ;
    }

    /**
     * Return the file system roots, such as C:\ and D:\ on Windows or / elsewhere
     */
    public static final String[] listRoots() {
        java.io.File[] roots = java.io.File.listRoots();
        String[] paths = new String[roots.length];
        for (int i = 0; i < roots.length; i++) {
            paths[i] = roots[i].getPath();
        }
        return paths;
    }

    /**
     * Return the root of the given drive or path with its trailing separator, e.g. C:\ for C:
     */
    public static final String getRootPath(String sPath) {
        if (sPath.length() > 1 && sPath.charAt(1) == ':') {
            return sPath.substring(0, 2) + "\\";
        }
        return sPath.startsWith("/") ? "/" : sPath;
    }

    /**
     * Return the Windows drive type of the root (3 = fixed disk), 0 where it is unknown
     */
    public static final int getDriveType(String sRoot) {
        return com.ixdaria.afc.util.DriveUtil.getDriveType(sRoot);
    }
}
