package com.ixdaria.afc.util;

import com.ixdaria.obc.DirectoryCleaner;

import java.io.File;
import java.util.Collection;

/**
 * The timed folder (see DirectoryCleaner) under the name and with the member name these callers
 * use.
 */
public class FileScanner extends DirectoryCleaner {

    /** The files of the folder as of the time, see listFiles. */
    public Collection scan(File folder, long time) {
        return listFiles(folder, time);
    }
}
