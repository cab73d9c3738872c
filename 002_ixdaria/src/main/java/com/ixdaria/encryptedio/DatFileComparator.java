/*
 * Orders File objects so that directories come before plain files. Files named like "12.dat" sort
 * by their leading number, so "2.dat" comes before "10.dat", unlike plain string order.
 */
package com.ixdaria.encryptedio;

import java.io.File;
import java.util.Comparator;

class DatFileComparator implements Comparator
{
  public int compare(Object o1, Object o2)
  {
    // A null on either side, or a first argument that is not a File, compares as equal.
    if (o1 != null && o2 != null)
    {
      if (o1 instanceof File)
      {
        File first = (File) o1;
        File second = (File) o2;

        if (first.isFile() && second.isDirectory())
          return 1;
        if (second.isFile() && first.isDirectory())
          return -1;

        String name1 = first.getName();
        String name2 = second.getName();

        if (name1 == null)
          return -1;

        // Names must be digits followed by ".dat", otherwise substring or parseInt throws. Equal
        // numbers give 0.
        int number1 = Integer.parseInt(name1.substring(0, name1.indexOf(".dat")));

        if (name2 == null)
          return 1;

        int number2 = Integer.parseInt(name2.substring(0, name2.indexOf(".dat")));
        if (number1 > number2)
        {
          return 1;
        }

        return number1 == number2 ? 0 : -1;
      }
    }

    return 0;
  }
}
