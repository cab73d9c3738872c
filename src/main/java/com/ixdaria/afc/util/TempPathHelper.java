package com.ixdaria.afc.util;

import com.ixdaria.obc.DirectoryCleaner;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * The timed folder (see DirectoryCleaner) under the name and with the member names these callers
 * use.
 */
public class TempPathHelper extends DirectoryCleaner {

    public String getTempPath(String name, long time) {
        return getAddName(name, time);
    }

    public String getTempFileName(long time) {
        return getAddSuffix(time);
    }

    public Collection listEntries(File folder, long time) {
        return listFiles(folder, time);
    }

    /** Marks the file deleted as of the time, see createDelFile. */
    public File setTempFileTimeStamp(String name, long time) throws IOException {
        return createDelFile(name, time);
    }
}
