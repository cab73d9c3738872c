/*
 * Reports free and total bytes for an existing path on the platforms that getInstance maps to this
 * class. It asks the native getFileSysStat for a FileSysStatUnix and multiplies two of its counts.
 * The constructor passes LOAD_NATIVE, so the base constructor loads the native library before any
 * native call.
 */
package com.ixdaria.ani.fsutil;

import java.io.File;

class FileSystemStatFbd extends FileSystemStat {
    private native FileSysStatUnix getFileSysStat(String sPath);

    public FileSystemStatFbd() {
        super(FileSystemStat.LOAD_NATIVE);
    }

    public final long getFreeSpace(String sPath) {
        // A path that does not exist returns 0 without reaching native code.
        if (!new File(sPath).exists()) {
            return PATH_NOT_EXIST_SIZE;
        }

        if (DEBUG) {
            System.out.println("[BSDFileSystemStat.getFreeSpace][Start] sPath=" + sPath);
        }

        FileSysStatUnix fileSysStat = getFileSysStat(sPath);

        if (DEBUG) {
            System.out.print("[BSDFileSystemStat.getFreeSpace][End] lbFree=" + fileSysStat.getlbFree());
            System.out.print(" lbAvail=" + fileSysStat.getlbAvail());
            System.out.print(" lfrSize=" + fileSysStat.getlfrSize());
            System.out.println(" lbSize=" + fileSysStat.getlbSize());
        }

        // Free bytes are lbAvail times lfrSize, e.g. 1000 times 4096 gives 4096000; lbFree is only
        // printed.
        return fileSysStat.getlbAvail() * fileSysStat.getlfrSize();
    }

    public final long getTotalSpace(String sPath) {
        if (!new File(sPath).exists()) {
            return 0;
        }

        long lTotalSpace = 0;
        if (DEBUG) {
            System.out.println("[BSDFileSystemStat.getTotalSpace][Start] sPath=" + sPath);
        }

        FileSysStatUnix fileSysStat = getFileSysStat(sPath);

        if (DEBUG) {
            System.out.print("[BSDFileSystemStat.getTotalSpace][End] lblocks=" + fileSysStat.getlblocks());
            System.out.print(" lfrSize=" + fileSysStat.getlfrSize());
            System.out.println(" lbSize=" + fileSysStat.getlbSize());
        }

        // Total bytes are lblocks times the same lfrSize multiplier.
        lTotalSpace = fileSysStat.getlblocks() * fileSysStat.getlfrSize();
        return lTotalSpace;
    }
}
