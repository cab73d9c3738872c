/*
 * Static null-guarded wrappers over VddkConnection that open and close the library and disks and
 * read or write metadata and blocks. A caller opens the library first, passes the returned
 * connection to the disk, block and metadata helpers, and closes it last. Each helper turns a null
 * connection, a null handle or a zero object id into a fallback value instead of calling through.
 */
package com.ixdaria.afc.vmware.vddk;

import com.ixdaria.afc.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class VddkHelper
{
    /**
     * Setting the debug system property forces NBD and NBD-over-SSL off and debug logging on,
     * whatever the caller passes. No library directory is given, and the config path comes from
     * VddkSettings.
     */
    public static VddkConnection openLibrary(VddkLogger log, boolean disableNBD, boolean disableNBDSSL, int vmVddkMajorVer, int vmVddkMinorVer, boolean isDebugEnabled)
    {
        return openLibraryWithConfig(log, VddkSettings.debug | disableNBD, VddkSettings.debug | disableNBDSSL, vmVddkMajorVer, vmVddkMinorVer, null, VddkSettings.confPath, VddkSettings.debug | isDebugEnabled);
    }

    public static VddkConnection openLibraryWithConfig(VddkLogger log, boolean disableNBD, boolean disableNBDSSL, int vmVddkMajorVer, int vmVddkMinorVer, String vddkLibDir, String confFile, boolean isDebugEnabled)
    {
        VddkConnection vddk = new VddkConnection(log, isDebugEnabled);
        if (isDebugEnabled && log != null) log.log("initial VddkLib with version: " + vmVddkMajorVer + "." + vmVddkMinorVer);
        // On success with no logger, the version line is logged through the new connection
        // instead. On failure null is returned, so callers must check the result before using it.
        if (vddk.initialize(disableNBD, disableNBDSSL, vmVddkMajorVer, vmVddkMinorVer, vddkLibDir, confFile))
        {
            if (log == null)
            {
                logMessage(vddk, "initial VddkLib with version: " + vmVddkMajorVer + "." + vmVddkMinorVer);
            }
            return vddk;
        }
        else if (isDebugEnabled && log != null)
        {
            log.log("initial VddkLib fail");
        }
        return null;
    }

    public static void closeLibrary(VddkConnection vddk)
    {
        if (vddk != null) vddk.close();
    }

    public static VddkDiskHandle openDisk(VddkConnection vddk, String vdcSpec, String vmStoreId, String vmMoref, String snapMoref, String libDir)
    {
        VddkDiskHandle hDisk = null;
        // The snapshot reference is passed as a vmPath= key string; for example, a reference
        // snap-1 becomes vmPath=snap-1. The remaining options are left null or zero.
        if (vddk != null) hDisk = vddk.openDisk(
            "vmPath=" + snapMoref, vdcSpec, vmStoreId, vmMoref, null, 0, null, libDir);
        return hDisk;
    }

    public static void closeDisk(VddkConnection vddk, VddkDiskHandle hDisk)
    {
        if (vddk != null && hDisk != null) vddk.closeDisk(hDisk);
    }

    public static long queryDiskBlock(VddkConnection vddk, VddkDiskHandle hDisk, String diskPath, boolean isChild)
    {
        if (vddk != null && hDisk != null) return vddk.queryDiskBlock(hDisk, diskPath, isChild);
        return 0L;
    }

    public static void releaseHandle(VddkConnection vddk, long objId)
    {
        if (vddk != null && objId != 0) vddk.release(objId);
    }

    public static void logMessage(VddkConnection vddk, String message)
    {
        if (vddk != null) vddk.log(message);
    }

    public static ArrayList listMetaData(VddkConnection vddk, long objId)
    {
        if (vddk != null && objId != 0) return vddk.listMetaData(objId);
        return null;
    }

    /**
     * Each list entry is a string split on the connection's separator, and it must give exactly
     * two parts, key then value, or a VddkException is thrown. Entries are written in list order,
     * and a failed write also throws. This method does not undo entries already written.
     */
    public static void writeMetaData(VddkConnection vddk, long objId, ArrayList pairs) throws VddkException
    {
        String s;
        String[] pair;
        if (vddk != null && objId != 0 && pairs != null)
        {
            String sSeparator = vddk.getSeparator();
            Iterator iter = pairs.iterator();
            while (iter.hasNext())
            {
                s = (String) iter.next();
                pair = StringUtil.split(s, sSeparator);
                if (pair != null && pair.length == 2)
                {
                    // Note. no encryption for meta data key/value
                    boolean status = vddk.writeMetaDataEntry(objId, pair[0], pair[1]);
                    if (!status)
                        throw new VddkException("Fail to write meta data (VDDK)");
                }
                else
                    throw new VddkException("Fail to write meta data (VDDK)");
            }
        }
    }

    /**
     * Returns -1 when the connection or id is missing, whereas the offset helper returns 0 and
     * readBlock returns null, so each caller must test for its own sentinel.
     */
    static long getBlockSize(VddkConnection vddk, long objId, long nBlock)
    {
        if (vddk != null && objId != 0) return vddk.getBlockSize(objId, nBlock);
        return - 1;
    }

    static long getBlockOffset(VddkConnection vddk, long objId, long nBlock)
    {
        if (vddk != null && objId != 0) return vddk.getBlockOffset(objId, nBlock);
        return 0;
    }

    static long getBlockLength(VddkConnection vddk, long objId, long nBlock)
    {
        if (vddk != null && objId != 0) return vddk.getBlockLength(objId, nBlock);
        return - 1;
    }

    static byte[] readBlock(VddkConnection vddk, long objId, long nOffset, long nLength)
    {
        if (vddk != null && objId != 0) return vddk.readBlock(objId, nOffset, nLength);
        return null;
    }

    static boolean writeBlock(VddkConnection vddk, long objId, long nOffset, long nLength, byte[] buffer)
    {
        if (vddk != null && objId != 0) return vddk.writeBlock(objId, nOffset, nLength, buffer);
        return false;
    }
}
