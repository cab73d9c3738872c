package com.ixdaria.ani.fsutil;

import com.ixdaria.obc.ObcFlags;

import java.io.File;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 Iterate through a folder getting the names of all of the elements on the folder.

 <br>The code will use the native algorithm if you do not specify the Java file listing. If a native library
 is not supported on your platform, the code will use the Java file listing and there will be no way to override it.
 */
public class FolderIterator implements Iterator
{
   protected static final String FI_DEBUG_PROPERTY = "com.ixdaria.ani.fsutil.FolderIterator.debug";
   protected static final String FI_JAVA_ONLY_PROPERTY = "com.ixdaria.ani.fsutil.FolderIterator.javaOnly";
   protected static final boolean FI_DEBUG = "true".equalsIgnoreCase(System.getProperty(FI_DEBUG_PROPERTY));
   protected static final boolean JAVA_ONLY = "true".equalsIgnoreCase(System.getProperty(FI_JAVA_ONLY_PROPERTY));
   protected static final boolean LOAD_NATIVE_LIB = true;

   /**
    * Only the pure Java listing fills this. Native subclasses leave it null and override hasNext
    * and next.
    */
   private File[] afElements;
   private int iIdx;

   private static boolean bLoaded = false;

   protected FolderIterator()
   {
   }

   /**
    * True only loads the native library and leaves listing to the subclass. False lists the whole
    * folder into memory at once. listFiles returns null for a path that is not a readable
    * directory, and hasNext and next treat that as an empty listing.
    */
   protected FolderIterator(String sPath, boolean bLoadNativeLibrary)
   {
      if (bLoadNativeLibrary)
      {
         NativeLibLoader.loadLibrary();
      }
      else
      {
         afElements = new File(sPath).listFiles();
         iIdx = 0;
      }

      if (FI_DEBUG)
      {
         System.out.println("[FolderIterator.init] Using java File.listFiles() which loads all file objects into" +
                            " memory");
      }
   }

   /**
    * Return an appropriate instance of this interface based on your OS. A native algorithm will be used if
    * available for your platform.
    * @param sPath the path to the folder to be listed
    * @return an object that can be used to list the contents of a folder
    */
   public static final FolderIterator getInstance(String sPath)
   {
      return getInstance(sPath, false);
   }

   /**
    * Return an appropriate instance of this interface based on your OS. A native algorithm will be used if
    * available for your platform.
    * @param sPath the path to the folder to be listed
    * @param bJavaOnly true if you want to force a pure Java implementation
    * @return an object that can be used to list the contents of a folder
    */
   public static final FolderIterator getInstance(String sPath, boolean bJavaOnly)
   {
      // The system property, the argument and ObcFlags.unsupported each force the Java listing
      // before any platform is checked.
      if (JAVA_ONLY || bJavaOnly || ObcFlags.unsupported)
      {
         return new FolderIterator(sPath, !LOAD_NATIVE_LIB);
      }

      if (NativeLibLoader.IS_SUPPORTED_WIN)
      {
         return new FolderIteratorWin(sPath);
      }

      else if (NativeLibLoader.IS_SUPPORTED_LIN || NativeLibLoader.IS_SUPPORTED_FBD
          || NativeLibLoader.IS_SUPPORTED_OBD || NativeLibLoader.IS_SUPPORTED_SOS)
      {
         return new FolderIteratorNix(sPath);
      }

      else if (NativeLibLoader.IS_SUPPORTED_MAC)
      {
         return new FolderIteratorMac(sPath);
      }

      else
      {
         return new FolderIterator(sPath, !LOAD_NATIVE_LIB);
      }

   }

   public boolean hasNext()
   {
      if (afElements != null && iIdx < afElements.length)
      {
         return true;
      }
      return false;
   }

   /**
    * Returns the bare name, not a path, so callers rebuild the File from the parent folder as main
    * does.
    */
   public Object next()
   {
      if (afElements == null || iIdx == afElements.length)
      {
         throw new NoSuchElementException("[FolderIterator.next] No more elements");
      }
      return afElements[iIdx++].getName();
   }
   
   public final void remove()
   {
      throw new UnsupportedOperationException("[FolderIterator.remove] not supported");
   }

   /**
    * The default implementation doesn't do anything.
    */
   public void close()
   {

   }

   protected final void finalize()
   {
      close();
   }

   /**
    * Lists args[0] and one level of subfolders. iCount counts entries at both levels.
    */
   public static final void main(String[] args)
   {
      System.out.println("[FolderIterator.main] Start");

      String sPath = args[0];
      File parent = new File(sPath);
      FolderIterator iter = FolderIterator.getInstance(sPath);
      int iCount = 0;
      while (iter.hasNext())
      {
         String sName = (String) iter.next();
         File file = new File(parent, sName);
         System.out.println("[FolderIterator.main] " + file.getPath());

         if (file.isDirectory())
         {
            FolderIterator childIter = FolderIterator.getInstance(file.getAbsolutePath());
            while (childIter.hasNext())
            {
               sName = (String) childIter.next();
               File file2 = new File(file, sName);
               System.out.println("[FolderIterator.main] Child of " + file.getAbsolutePath() + ": " + file2.getPath());
               iCount++;
            }
            childIter.close();
         }

         iCount++;
      }

      iter.close();
      System.out.println("[FolderIterator.main] End");
      System.out.println("[FolderIterator.main] Number of files = " + iCount);
   }
}
