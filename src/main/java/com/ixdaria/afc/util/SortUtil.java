package com.ixdaria.afc.util;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts what the explorers show: objects by their text, files with the folders first.
 */
public class SortUtil {
    private static final Comparator BY_TEXT = new Comparator() {
        public int compare(Object a, Object b) {
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    };

    private static final Comparator BY_TEXT_IGNORE_CASE = new Comparator() {
        public int compare(Object a, Object b) {
            return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
        }
    };

    public static void sort(Object[] objects) {
        Arrays.sort(objects, BY_TEXT);
    }

    public static void sortIgnoreCase(Object[] objects) {
        Arrays.sort(objects, BY_TEXT_IGNORE_CASE);
    }

    /** Folders first, each group by name. */
    public static void sortFiles(File[] files) {
        Arrays.sort(files, foldersFirst(false));
    }

    /** Folders first, each group by name without regard to case. */
    public static void sortFilesIgnoreCase(File[] files) {
        Arrays.sort(files, foldersFirst(true));
    }

    /** As the local file system orders names: without regard to case on Windows. */
    public static void defaultSort(File[] files) {
        Arrays.sort(files, foldersFirst(File.separatorChar == '\\'));
    }

    /** As the other platform orders names: with regard to case on Windows. */
    public static void alternateSort(File[] files) {
        Arrays.sort(files, foldersFirst(File.separatorChar != '\\'));
    }

    private static Comparator foldersFirst(final boolean ignoreCase) {
        return new Comparator() {
            public int compare(Object a, Object b) {
                File f1 = (File) a;
                File f2 = (File) b;
                boolean d1 = f1.isDirectory();
                boolean d2 = f2.isDirectory();
                if (d1 != d2) return d1 ? -1 : 1;
                String n1 = f1.getName().length() == 0 ? f1.getPath() : f1.getName();
                String n2 = f2.getName().length() == 0 ? f2.getPath() : f2.getName();
                return ignoreCase ? n1.compareToIgnoreCase(n2) : n1.compareTo(n2);
            }
        };
    }
}
