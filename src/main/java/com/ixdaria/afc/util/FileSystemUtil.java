package com.ixdaria.afc.util;

/**
 * The file helpers under the name these callers use; see FileOps.
 */
public class FileSystemUtil extends FileOps {

    /** Deletes the file, or the folder with all it holds. */
    public static boolean delete(String path) {
        return deleteAll(path);
    }
}
