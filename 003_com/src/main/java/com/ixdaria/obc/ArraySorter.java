package com.ixdaria.obc;

import java.io.File;
import java.util.Arrays;

/**
 * <p>Description: This class provides static methods to sort java arrays of different
 * type of objects.</p> <p>For Coding Examples:
 * <pre class="code">
 * File[] files = directory.listFiles();
 * ArraySorter.sortFilesByName(files);
 * </pre> </p> */

public class ArraySorter
{
   /**
    * Sort an array of objects.
    * @param objects an array of objects.
    */
   public static final void sortObjects(Object[] objects)
   {
      // Arrays.sort on objects is stable, so equal elements keep their order. Unlike the file
      // sorters, a null array is not checked here, and Arrays.sort throws NullPointerException on
      // it.
      Arrays.sort(objects, new StringComparator2());
   }

   /**
    * Sort an array of objects by key.
    * @param objects an array of objects.
    */
   public static final void sortObjectsByKey(Object[] objects)
   {
      // The same null rule applies as in sortObjects.
      Arrays.sort(objects, new ObjectKeyComparator());
   }

   /**
    * Sort an array of java.io.File objects; a null or empty array is left as is.
    * @param files an array of java.io.File objects.
    */
   public static final void sortFilesByDate(File[] files)
   {
      if (files == null || files.length <= 0) return;
      Arrays.sort(files, new FileComparator());
   }

   /**
    * Sort an array of java.io.File objects; a null or empty array is left as is.
    * @param files an array of java.io.File objects.
    */
   public static final void sortFilesBySize(File[] files)
   {
      if (files == null || files.length <= 0) return;
      Arrays.sort(files, new FileNameComparator());
   }

   /**
    * Sort an array of java.io.File objects; a null or empty array is left as is.
    * @param files an array of java.io.File objects.
    */
   public static final void sortFilesByName(File[] files)
   {
      if (files == null || files.length <= 0) return;
      Arrays.sort(files, new FileOrderComparator());
   }
}
