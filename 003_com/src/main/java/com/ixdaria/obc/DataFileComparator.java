/*
 * Raw comparator that ranks File entries; null arguments and objects that are not File compare as
 * equal.
 */
package com.ixdaria.obc;

import java.io.File;
import java.util.Comparator;

/**
  Orders directories before files, and files by the number in front of ".dat".
*/
class DataFileComparator implements Comparator {
    public final int compare(final Object o1, final Object o2) {
        if (o1 == null || o2 == null) {
            return 0;
        }
        // Only the first argument is type-checked, so the second is cast and must also be a File.
        if (o1 instanceof File) {
            final File f1 = (File) o1;
            final File f2 = (File) o2;
            if (f1.isFile() && f2.isDirectory()) {
                return 1;
            }
            if (f2.isFile() && f1.isDirectory()) {
                return -1;
            }
            if (f1.isDirectory() && f2.isDirectory()) {
                return f1.getName().compareTo(f2.getName());
            }
            final String n1 = f1.getName();
            final String n2 = f2.getName();
            if (n1 == null) {
                return -1;
            }
            // A name like "12.dat" yields 12, so "9.dat" sorts before "10.dat", unlike plain
            // string order; a name without ".dat" makes substring throw, and a non-numeric prefix
            // makes parseInt throw.
            final int number1 = Integer.parseInt(n1.substring(0, n1.indexOf(".dat")));
            if (n2 == null) {
                return 1;
            }
            final int number2 = Integer.parseInt(n2.substring(0, n2.indexOf(".dat")));
            if (number1 > number2) {
                return 1;
            }
            return number1 == number2 ? 0 : -1;
        }
        return 0;
    }
}
