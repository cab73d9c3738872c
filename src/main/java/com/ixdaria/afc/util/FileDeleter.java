package com.ixdaria.afc.util;

import com.ixdaria.obc.DirectoryCleaner;

import java.io.File;

/**
 * The timed folder (see DirectoryCleaner) under the name and with the member names these callers
 * use.
 */
public class FileDeleter extends DirectoryCleaner {

    /** Deletes the files that are not timed, see removeOlderFiles. */
    public void delete(File file, boolean recurse) {
        removeOlderFiles(file, recurse);
    }

    public String getSuffix(long time) {
        return getAddSuffix(time);
    }
}
