package com.ixdaria.afc.util;

import com.ixdaria.obc.DirectoryCleaner;

import java.io.File;

/**
 * One version of a file in a timed folder (see DirectoryCleaner): the file on disk, the path
 * of the file it is a version of, its postfix (ADD, DEL, or NORM for a file that is not timed)
 * and its time.
 */
public class VersionedFile {

    private final String originalPath;
    private final String timedName;
    private final String postfix;
    private final long timestamp;
    private final File file;

    /**
     * The version that the name of the file tells.
     */
    public VersionedFile(DirectoryCleaner owner, File file) {
        VersionedFile parsed = owner.parseFileName(file.getPath());
        this.originalPath = parsed.originalPath;
        this.timedName = parsed.timedName;
        this.postfix = parsed.postfix;
        this.timestamp = parsed.timestamp;
        this.file = file;
    }

    public VersionedFile(DirectoryCleaner owner, String originalPath, String timedName, String path, String postfix, long timestamp) {
        this.originalPath = originalPath;
        this.timedName = timedName;
        this.postfix = postfix;
        this.timestamp = timestamp;
        this.file = new File(path);
    }

    /** The path of the file this is a version of. */
    public String getOriginalPath() {
        return originalPath;
    }

    public String getPath() {
        return originalPath;
    }

    public String getBasePath() {
        return originalPath;
    }

    public String getTimedName() {
        return timedName;
    }

    public File getTimedFile() {
        return new File(timedName);
    }

    public File getFile() {
        return file;
    }

    public String getPostfix() {
        return postfix;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isTimedFile() {
        return !"NORM".equals(postfix);
    }
}
