/*
 * Sorts Files so that entries that are not regular files come before regular files, then by path
 * ignoring case. If isFile throws, the path comparison alone decides the order.
 */
package com.ixdaria.obc;

import java.io.File;
import java.util.Comparator;

class FileOrderComparator implements Comparator
{
 public final int compare(Object obj1, Object obj2)
 {
  File file1 = (File)obj1;
  File file2 = (File)obj2;
  try
  {
   if (file1.isFile())
   {
    if (!file2.isFile())
     return 1;
   }
   else if (file2.isFile())
   {
    return -1;
   }
  }
  catch (Throwable t)
  {
   // Do nothing, let the compareToIgnoreCase() line handle it.
  }
  return file1.getPath().compareToIgnoreCase(file2.getPath());
 }
}
