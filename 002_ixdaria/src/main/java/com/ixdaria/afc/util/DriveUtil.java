/*
 * Answers questions about drives and volumes, delegating drive queries to a ProgressHandler
 * created once when the class loads. When that helper is unavailable or its construction throws,
 * nativeHelper stays null and each query returns a fixed fallback instead: an empty array, -1, 0,
 * the text NOT-WINDOWS or an empty list. isNetworkDrive decides from the path text alone, plus a
 * directory check on macOS.
 */
package com.ixdaria.afc.util;

import com.ixdaria.encryptedio.Config;

import java.io.File;
import java.util.ArrayList;

public class DriveUtil
{
    private static ProgressHandler nativeHelper = null;
    static
    {
        if (ProgressHandler.available)
        {
            try
            {
                // Any Throwable from construction is swallowed, leaving nativeHelper null and the
                // fallbacks in effect.
                nativeHelper = new ProgressHandler();
            }
            catch (Throwable t)
            {
                // doesn't matter
            }
        }
    }

    public static String[] listDrives()
    {
        if (nativeHelper == null)
        {
            return new String[0];
        }

        return nativeHelper.getLogicalDrives();
    }

    public static String[] getDriveLetters()
    {
        return listDrives();
    }

    public static String getDrivePath(String drive)
    {
        return getUncPath(drive);
    }

    /**
     * The root path of a drive as "C:\" for a drive given as "C", "C:" or "C:\".
     */
    public static String toDrivePath(String drive)
    {
        // Only the first character is used, so C, C: and C:\ all give C:\. An empty string throws
        // StringIndexOutOfBoundsException.
        return drive.substring(0, 1) + ":\\";
    }

    public static String toRootPath(String drive)
    {
        return toDrivePath(drive);
    }

    public static long getFreeSpace(String drive)
    {
        if (nativeHelper == null)
        {
            return -1;
        }

        return nativeHelper.getFreeDiskSpace(drive);
    }

    public static int getDriveType(String drive)
    {
        if (nativeHelper == null)
        {
            return 0; // DRIVE_UNKNOWN
        }
        return nativeHelper.getDriveType(drive);
    }

    public static String getUncPath(String drive)
    {
        if (nativeHelper == null)
        {
            return "NOT-WINDOWS";
        }
        return nativeHelper.getUNC(drive);
    }

    public final static boolean isNetworkDrive(String path)
    {
        if (Config.isMac)
        {
            String macPrefix = "/Volumes/";
            if ("/".equals(path) || macPrefix.equals(path)) return true;

            String volumePath = StringUtil.removeTrailing(path, "/");
            // Matches exactly one level under /Volumes/: /Volumes/Data/ is trimmed to
            // /Volumes/Data, has no further slash from index 10 on, and counts only if it exists
            // as a directory.
            if (volumePath.startsWith(macPrefix) && volumePath.length() > macPrefix.length() && volumePath.indexOf("/", macPrefix.length() + 1) == -1)
            {
                File f = new File(path);
                if (f.isDirectory())
                {
                    return true;
                }
            }
        }

        if (Config.isWindows)
        {
            String prefix = "\\\\";
            String longPathRestriction = "\\\\?\\";

            // UNC paths count when they name just a server or a share. \\srv\share reduces to
            // srv\share, whose single backslash passes, while \\srv\share\dir fails. Long-path
            // forms starting \\?\ are excluded.
            if (path.startsWith(prefix) && !path.startsWith(longPathRestriction))
            {
                String normalizedPath = StringUtil.removeTrailing(StringUtil.removeLeading(path, prefix), "\\");
                int idx = normalizedPath.indexOf("\\");

                if (idx == -1) return true;

                return normalizedPath.indexOf("\\", idx + 1) == -1;
            }
        }
        else
        {
            if (Config.isNetWare)
            {
                throw new RuntimeException("[DriveUtil.isNetworkDrive] Not yet implemented for NetWare");
            }
            else if (Config.isLinux)
            {
                throw new RuntimeException("[DriveUtil.isNetworkDrive] Not yet implemented for linux related");
            }
        }
        
        return false;
    }

    public static ArrayList listPartitions()
    {
        ArrayList partitions = new ArrayList();
        if (nativeHelper != null)
        {
            nativeHelper.listPartitions(partitions);
        }
        return partitions;
    }

}
