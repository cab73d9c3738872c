/*
 * Windows space reporting that passes sPath straight to the native getFreeSpaceN and
 * getTotalSpaceN and returns their values. When DEBUG is set it prints the path before each call
 * and the result after it.
 */
package com.ixdaria.ani.fsutil;

/**
 Wrap the native functions in one class.
 */
class FileSystemStatWin extends FileSystemStat
{
   private native long getFreeSpaceN (String sPath);
   private native long getTotalSpaceN (String sPath);

   public FileSystemStatWin()
   {
      super(FileSystemStat.LOAD_NATIVE);
   }

   public final long getFreeSpace(String sPath)
   {
      // Unlike the other platforms, no existence check happens here; a path that does not exist
      // goes to native code as is.
      if (DEBUG)
      {
         System.out.println("[FileSystemStatWin.getFreeSpace][Start] sPath=" + sPath);
      }

      long lFreeSpace = getFreeSpaceN(sPath);

      if (DEBUG)
      {
         System.out.println("[FileSystemStatWin.getFreeSpace][End] lFreeSpace=" + lFreeSpace);
      }

      return lFreeSpace;
   }

   public final long getTotalSpace(String sPath)
   {
      if (DEBUG)
      {
         System.out.println("[FileSystemStatWin.getTotalSpace][Start] sPath=" + sPath);
      }

      long lTotalSpace = getTotalSpaceN(sPath);

      if (DEBUG)
      {
         System.out.println("[FileSystemStatWin.getTotalSpace][End] lTotalSpace=" + lTotalSpace);
      }

      return lTotalSpace;
   }
}
