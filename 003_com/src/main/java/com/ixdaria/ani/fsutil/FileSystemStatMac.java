/*
 * Mac space reporting that leaves the byte arithmetic to the native getFreeSpaceN and
 * getTotalSpaceN and returns their results unchanged. The Java side only loads the library through
 * the base constructor, checks the path and traces under DEBUG.
 */
package com.ixdaria.ani.fsutil;

import java.io.File;

/**
 Wrap the native functions in one class.
 */
class FileSystemStatMac extends FileSystemStat
{
   private native long getFreeSpaceN (String sPath);
   private native long getTotalSpaceN (String sPath);

   public FileSystemStatMac()
   {
      super(FileSystemStat.LOAD_NATIVE);
   }

   public final long getFreeSpace(String sPath)
   {
      // Paths that do not exist return 0 before any native call.
      if (!new File(sPath).exists())
      {
         return PATH_NOT_EXIST_SIZE;
      }

      if (DEBUG)
      {
         System.out.println("[FileSystemStatMac.getFreeSpace][Start] sPath=" + sPath);
      }

      return getFreeSpaceN(sPath);
   }

   public final long getTotalSpace(String sPath)
   {
      if (!new File(sPath).exists())
      {
         return PATH_NOT_EXIST_SIZE;
      }

      if (DEBUG)
      {
         System.out.println("[FileSystemStatMac.getTotalSpace][Start] sPath=" + sPath);
      }
      return getTotalSpaceN(sPath);
   }
}
