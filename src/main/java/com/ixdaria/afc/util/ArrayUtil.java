package com.ixdaria.afc.util;

import java.io.File;

/**
 * The sorts of SortUtil under the name these callers use.
 */
public class ArrayUtil extends SortUtil {
    /** Folders first, each group by name. */
    public static void sort(File[] files) {
        sortFiles(files);
    }
}
