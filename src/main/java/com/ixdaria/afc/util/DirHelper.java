package com.ixdaria.afc.util;

import java.io.File;

/**
 * The folder operations of FileOps under the name these callers use.
 */
public class DirHelper extends FileOps {
    /** Makes the folder and its parents; with force, a file in the way is deleted first. */
    public boolean prepareDirectory(File dir, boolean force) {
        return mkdirs(dir, force);
    }
}
