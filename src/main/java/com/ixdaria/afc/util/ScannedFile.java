package com.ixdaria.afc.util;

import com.ixdaria.obc.DirectoryCleaner;

import java.io.File;

/**
 * A file version listed from a timed folder, under the name its callers use; see VersionedFile.
 */
public class ScannedFile extends TempFileEntry {

    public ScannedFile(DirectoryCleaner owner, File file) {
        super(owner, file);
    }

    public ScannedFile(DirectoryCleaner owner, String originalPath, String timedName, String path, String postfix, long timestamp) {
        super(owner, originalPath, timedName, path, postfix, timestamp);
    }
}
