/*
 * Sorts directories before files, then by full path for WinFileList.WinFile or by name for File.
 * The type of o1 picks the branch and o2 is cast to that same type, so both arguments must be of
 * one kind. A null argument, or any other type, compares equal.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.WinFileList;

import java.io.File;
import java.util.Comparator;

class FileSortComparator implements Comparator {

    public final int compare(Object o1, Object o2) {
        if (o1 == null || o2 == null)
            return 0;

        if (o1 instanceof WinFileList.WinFile) {
            WinFileList.WinFile file1 = (WinFileList.WinFile) o1;
            WinFileList.WinFile file2 = (WinFileList.WinFile) o2;
            // Example: a file against a directory returns 1, so the directory sorts first.
            if (!file1.isDir() && file2.isDir())
                return 1;
            if (!file2.isDir() && file1.isDir())
                return -1;
            return file1.getPath().compareTo(file2.getPath());
        }
        if (o1 instanceof File) {
            File f1 = (File) o1;
            File f2 = (File) o2;
            if (f1.isFile() && f2.isDirectory())
                return 1;
            if (f2.isFile() && f1.isDirectory())
                return -1;
            String p1 = f1.getName();
            String p2 = f2.getName();
            // A null first name sorts first. A null second name with a non-null first throws from
            // compareTo.
            if (p1 == null)
                return -1;
            return p1.compareTo(p2);
        }

        return 0;
    }
}
