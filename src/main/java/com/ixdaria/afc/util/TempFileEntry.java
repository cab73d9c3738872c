package com.ixdaria.afc.util;

import com.ixdaria.obc.DirectoryCleaner;

import java.io.File;

/**
 * A file version in a timed folder under the name its callers use; see VersionedFile.
 */
public class TempFileEntry extends VersionedFile {

    public TempFileEntry(DirectoryCleaner owner, File file) {
        super(owner, file);
    }

    public TempFileEntry(DirectoryCleaner owner, String originalPath, String timedName, String path, String postfix, long timestamp) {
        super(owner, originalPath, timedName, path, postfix, timestamp);
    }
}
