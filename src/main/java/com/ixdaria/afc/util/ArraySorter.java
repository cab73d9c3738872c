/*
 * Sorts arrays in place: objects by the text of String.valueOf, ascending or reversed, and files
 * by File order reversed or folders first.
 */
package com.ixdaria.afc.util;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Sorts file listings in descending order of their names: all entries, or the folders first;
 * other objects by their string form, either way.
 */
public class ArraySorter {
    private static final Comparator BY_TEXT = new Comparator() {
        public int compare(Object a, Object b) {
            // String.valueOf turns a null element into "null", so it sorts as that text instead of
            // throwing.
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    };

    public static void sortAscending(Object[] objects) {
        Arrays.sort(objects, BY_TEXT);
    }

    public static void sortDescending(Object[] objects) {
        Arrays.sort(objects, Collections.reverseOrder(BY_TEXT));
    }

    public static void sortDescending(File[] files) {
        // File's natural order is the platform's, ignoring case on Windows.
        Arrays.sort(files, Collections.reverseOrder());
    }

    public static void sortFilesDescending(File[] files) {
        Arrays.sort(files, new Comparator() {
            public int compare(Object a, Object b) {
                File f1 = (File) a;
                File f2 = (File) b;
                boolean d1 = f1.isDirectory();
                boolean d2 = f2.isDirectory();
                // A folder always precedes a file; comparing f2 to f1 puts each group's names in
                // descending order.
                if (d1 != d2) return d1 ? -1 : 1;
                return f2.compareTo(f1);
            }
        });
    }
}
