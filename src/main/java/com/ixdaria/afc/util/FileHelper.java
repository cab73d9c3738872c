package com.ixdaria.afc.util;

import java.io.File;

/**
 * The file operations of FileOps under the name these callers use, and the checks the icon
 * code makes.
 */
public class FileHelper extends FileOps {

    /** Whether the file can be read. */
    public static boolean isAccessible(File file) {
        return file.canRead();
    }

    /** Deletes the file; with recursive, a folder with all it holds. */
    public static boolean delete(File file, boolean recursive) {
        return recursive ? deleteAll(file) : file.delete();
    }

    /**
     * The path with Windows short (8.3) names spelled out; elsewhere the path as given. The
     * timeout (ms) is the caller's limit for the lookup; the lookup here doesn't block.
     */
    public String getLongPath(String path, long timeout) {
        if (path == null || !File.separator.equals("\\")) return path;
        try {
            return new File(path).getCanonicalPath();
        } catch (java.io.IOException e) {
            return path;
        }
    }
}
