/*
 * Lists a folder's entry names one at a time through a native handle, holding at most one
 * read-ahead name in sPreFetched. The first hasNext opens the handle with getFirstFile, later ones
 * advance with getNextFile, and next hands out the buffered name and clears it. A null from
 * getNextFile closes the handle, and the base class finalize also calls close.
 */
package com.ixdaria.ani.fsutil;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;

public class FolderIteratorMac extends FolderIterator
{
   private long lNativeFileHandle = -1; // -1 means no native handle is open
   /**
    * One name read ahead by hasNext and not yet returned by next; null means nothing is buffered.
    */
   private String sPreFetched = null;
   private boolean bHasNextCalled = false;
   private boolean bClosed = false;
   private String sPath;

   public native long getFirstFile(String sPath, StringBuffer sFileName) throws IOException;
   public native String getNextFile(long lNativeFileHandle, String sPath);
   public native void closeFileHandle(long lNativeFileHandle);

   public FolderIteratorMac(String sPath)
   {
      super(sPath, LOAD_NATIVE_LIB);
      if (FI_DEBUG)
      {
         System.out.println("[FolderIteratorMac.init] Using Mac native implementation which loads only the current" +
                            " file object into memory");
      }

      // The native calls are given the absolute path
      File dir = new File(sPath);
      this.sPath = dir.getAbsolutePath();
      this.bClosed = false;
   }

   public final boolean hasNext()
   {
      bHasNextCalled = true;

      // A buffered name is checked before bClosed, so it is still returned even after close.
      if (sPreFetched != null)
      {
         return true;
      }

      if (bClosed)
      {
         return false;
      }

      if (lNativeFileHandle == -1)
      {
         StringBuffer sFileNameBuff = new StringBuffer(32);

         try
         {
            lNativeFileHandle = getFirstFile(sPath, sFileNameBuff);
         }
         catch (IOException e)
         {
            // The handle stays -1 and bClosed stays false, so a later hasNext tries getFirstFile
            // again.
            return false;
         }

         if (lNativeFileHandle != -1) // file name may be empty str
         {
            sPreFetched = sFileNameBuff.toString();
         }
      }
      else
      {
         sPreFetched = getNextFile(lNativeFileHandle, sPath);
         if (sPreFetched == null)
         {
            // Only the getNextFile path closes here; a -1 from getFirstFile leaves bClosed false.
            close();
         }
      }
      return sPreFetched != null;
   }

   /**
    * next fetches by itself whenever no name is buffered, so a preceding hasNext is optional.
    */
   public final Object next()
   {
      if (sPreFetched == null)
      {
         hasNext();
      }
      if (sPreFetched == null)
      {
         throw new NoSuchElementException("[FolderIteratorMac.next] No more elements");
      }
      String returnVal = sPreFetched;
      sPreFetched = null;
      return returnVal;
   }

   public final void close()
   {
      if (lNativeFileHandle != -1 && !bClosed)
      {
         closeFileHandle(lNativeFileHandle);
         lNativeFileHandle = -1;
         bClosed = true;
      }
   }
}
