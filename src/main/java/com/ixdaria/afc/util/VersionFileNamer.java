package com.ixdaria.afc.util;

import com.ixdaria.obc.DirectoryCleaner;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * The timed folder (see DirectoryCleaner) under the name and with the member names these callers
 * use.
 */
public class VersionFileNamer extends DirectoryCleaner {

    public String getVersionPath(String name, long time) {
        return getAddName(name, time);
    }

    public String getVersionPrefix(long time) {
        return getAddSuffix(time);
    }

    public Collection listVersions(File folder, long time) {
        return listFiles(folder, time);
    }

    /** Marks the file deleted as of the time, see createDelFile. */
    public File renameVersion(String name, long time) throws IOException {
        return createDelFile(name, time);
    }
}
