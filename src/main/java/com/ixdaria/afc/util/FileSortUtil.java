package com.ixdaria.afc.util;

import java.io.File;

/**
 * Sorts files for a listing, folders first; see SortUtil.
 */
public class FileSortUtil extends SortUtil {

    /** As the local file system orders names. */
    public static void sort(File[] files) {
        defaultSort(files);
    }

    /** As the other platform orders names. */
    public static void sortAlternate(File[] files) {
        alternateSort(files);
    }
}
