package com.ixdaria.encryptedio;

import java.io.File;
import java.util.Comparator;

/**
 * Sorts directories before files, then by the number before ".dat", so "2.dat" comes before
 * "10.dat".
 */
class DatFileComparator implements Comparator
{
  public int compare(Object obj, Object obj1)
  {
    if (obj != null && obj1 != null)
    {
      if (obj instanceof File)
      {
        File file = (File) obj;
        File file1 = (File) obj1;

        if (file.isFile() && file1.isDirectory())
          return 1;
        if (file1.isFile() && file.isDirectory())
          return -1;

        String s = file.getName();
        String s1 = file1.getName();

        if (s == null)
          return -1;

        // Names must be digits followed by ".dat", otherwise substring or parseInt throws. Equal
        // numbers give 0.
        int i = Integer.parseInt(s.substring(0, s.indexOf(".dat")));

        if (s1 == null)
          return 1;

        int j = Integer.parseInt(s1.substring(0, s1.indexOf(".dat")));
        if (i > j)
        {
          return 1;
        }

        return i == j ? 0 : -1;
      }
    }

    // Null arguments, or a first argument that is not a File, compare as 0.
    return 0;
  }
}
