/*
 * Space reporting chosen by getInstance when NativeLibLoader.IS_SUPPORTED_SOS is set, built like
 * the Linux and BSD classes. After an existence check, one native getFileSysStat call per method
 * supplies a FileSysStatUnix whose counts are multiplied into bytes. The base constructor loads
 * the native library since LOAD_NATIVE is passed.
 */
package com.ixdaria.ani.fsutil;

import java.io.File;

/**
 Wrap the native functions in one class.
 */
class FileSystemStatSos extends FileSystemStat
{
   private native FileSysStatUnix getFileSysStat(String sPath);

   public FileSystemStatSos()
   {
      super(FileSystemStat.LOAD_NATIVE);
   }

   public final long getFreeSpace(String sPath)
   {
      // A path that does not exist gives PATH_NOT_EXIST_SIZE, 0, and native code is not called.
      if (!new File(sPath).exists())
      {
         return PATH_NOT_EXIST_SIZE;
      }

      if (DEBUG)
      {
         System.out.println("[FileSystemStatSun.getFreeSpace][Start] sPath=" + sPath);
      }

      FileSysStatUnix fileSysStat = getFileSysStat(sPath);

      if (DEBUG)
      {
         System.out.print("[FileSystemStatSun.getFreeSpace][End] lbFree=" + fileSysStat.getlbFree());
         System.out.print(" lbAvail=" + fileSysStat.getlbAvail());
         System.out.print(" lfrSize=" + fileSysStat.getlfrSize());
         System.out.println(" lbSize=" + fileSysStat.getlbSize());
      }

      // Free bytes: lbAvail times lfrSize, where lfrSize was already replaced by lbSize if it came
      // back 0.
      return fileSysStat.getlbAvail() * fileSysStat.getlfrSize();
   }

   public final long getTotalSpace(String sPath)
   {
      if (!new File(sPath).exists())
      {
         return PATH_NOT_EXIST_SIZE;
      }

      long lTotalSpace = 0;
      if (DEBUG)
      {
         System.out.println("[FileSystemStatSun.getTotalSpace][Start] sPath=" + sPath);
      }

      FileSysStatUnix fileSysStat = getFileSysStat(sPath);

      if (DEBUG)
      {
         System.out.print("[FileSystemStatSun.getTotalSpace][End] lblocks=" + fileSysStat.getlblocks());
         System.out.print(" lfrSize=" + fileSysStat.getlfrSize());
         System.out.println(" lbSize=" + fileSysStat.getlbSize());
      }

      // Total bytes: lblocks times lfrSize; 2000 blocks at 512 give 1024000.
      lTotalSpace = fileSysStat.getlblocks() * fileSysStat.getlfrSize();
      return lTotalSpace;
   }
}
