package com.ixdaria.ani.fsutil;

import com.ixdaria.obc.ObcFlags;

/**
 * Base for per-platform free and total space reporting. Callers obtain an instance through
 * getInstance.
 */
public abstract class FileSystemStat
{
   protected static final boolean LOAD_NATIVE = true;

   protected static final long PATH_NOT_EXIST_SIZE = 0;
   /**
    * The fallback returns this for both free and total space: 2^41 = 2,199,023,255,552 bytes.
    * Unlike PATH_NOT_EXIST_SIZE, it is nonzero.
    */
   protected static final long UNSUPPORTED_SIZE = 2199023255552L; // 2^41

   private static final String FILESYSTEMSTAT_DEBUG_PROPERTY = "com.ixdaria.ani.fsutil.FileSystemStat.debug";
   protected static final boolean DEBUG = "true".equalsIgnoreCase(System.getProperty(FILESYSTEMSTAT_DEBUG_PROPERTY));

   private static final String FORCE_UNSUPPORTED_FSSTAT_PROPERTY = "com.ixdaria.ani.fsutil.FileSystemStat.UnsupportedOS";
   /**
    * Setting this property to true makes getInstance return the fallback even where a native
    * implementation exists.
    */
   private static final boolean FORCE_UNSUPPORTED_FSSTAT = "true".equalsIgnoreCase(System.getProperty
         (FORCE_UNSUPPORTED_FSSTAT_PROPERTY));

   /**
    * Get the free space of the disk on which a file exists.
    * @param sPath a path name that exists on a disk
    * @return the free space in bytes
    */
   public abstract long getFreeSpace(String sPath);

   /**
    * Get the total space of the disk on which a file exists.
    * @param sPath a path name that exists on a disk
    * @return the total space in bytes
    */
   public abstract long getTotalSpace(String sPath);

   /**
    * Only native subclasses pass true. The fallback passes false, so it never loads the native
    * library.
    */
   protected FileSystemStat(boolean bLoadNative)
   {
      if (bLoadNative)
      {
         init();
      }
   }

   /**
    * Returns an object that can be used in a platform independent fashion for free and total space reporting.
    * @return an object which provides access to the free and total space functions
    */
   public static final FileSystemStat getInstance()
   {
      // The checks run in order and the first match wins. The forced and unsupported flags
      // override every platform test.
      if (FORCE_UNSUPPORTED_FSSTAT)
      {
         return new UnsupportedOSFileSystemStat();
      }

      if (ObcFlags.unsupported)
      {
         return new UnsupportedOSFileSystemStat();
      }

      else if (NativeLibLoader.IS_SUPPORTED_WIN)
      {
         return new FileSystemStatWin();
      }

      else if (NativeLibLoader.IS_SUPPORTED_LIN)
      {
         return new FileSystemStatLin();
      }

      else if (NativeLibLoader.IS_SUPPORTED_FBD || NativeLibLoader.IS_SUPPORTED_OBD)
      {
         // The FBD and OBD flags share one implementation.
         return new FileSystemStatFbd();
      }

      else if (NativeLibLoader.IS_SUPPORTED_SOS)
      {
         return new FileSystemStatSos();
      }

      else if (NativeLibLoader.IS_SUPPORTED_MAC)
      {
         return new FileSystemStatMac();
      }

      else
      {
         return new UnsupportedOSFileSystemStat();
      }
   }

   private final void init()
   {
      NativeLibLoader.loadLibrary();
   }

   /**
    * Prints free and total space for sArg[0]. A missing argument ends in the catch block with an
    * ArrayIndexOutOfBoundsException.
    */
   public static final void main(String sArg[])
   {
      try
      {
         FileSystemStat obj = FileSystemStat.getInstance();
         long lSpace = obj.getFreeSpace(sArg[0]);
         System.out.println("Free space for " + sArg[0] + " = " + lSpace);
         lSpace = obj.getTotalSpace(sArg[0]);
         System.out.println("Total space for " + sArg[0] + " = " + lSpace);
      }
      catch (Exception e)
      {
         System.out.println(e.getMessage());
         e.printStackTrace();
      }
   }

   /**
    * Fallback used where no native implementation is available; reports a fixed size.
    */
   public static class UnsupportedOSFileSystemStat extends FileSystemStat
   {
      public UnsupportedOSFileSystemStat()
      {
         super(!LOAD_NATIVE);
      }

      public final long getFreeSpace(String sPath)
      {
         return UNSUPPORTED_SIZE;
      }

      public final long getTotalSpace(String sPath)
      {
         return UNSUPPORTED_SIZE;
      }
   }
}
