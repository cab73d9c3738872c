package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;

import java.io.File;

/**
 * The local copy setting of a backup set (BackupSet.getRetention): whether a local copy is made,
 * whether the backup stays local only, its path, and the seed load destination.
 */
public class FileUtilCheck implements Cloneable {
    private AppContext context;
    private boolean enabled = false;
    private boolean localOnly = false;
    private boolean seedingEnabled = false;
    private String path = "";
    private String seedDestination = "";

    public FileUtilCheck(AppContext context) {
        this.context = context;
    }

    /** Returns true if the file or directory at the path exists. */
    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isLocalOnly() {
        return localOnly;
    }

    public boolean isSeedingEnabled() {
        return seedingEnabled;
    }

    public String getPath() {
        return path;
    }

    public String getSeedDestination() {
        return seedDestination;
    }

    /** Returns the local copy path as written in the profile. */
    public String getValue() {
        return path;
    }

    /** Sets the local copy path (PathResolver puts the resolved path back here). */
    public void setValue(String value) {
        this.path = value;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof FileUtilCheck))
            return false;
        FileUtilCheck c = (FileUtilCheck) obj;
        return enabled == c.enabled && localOnly == c.localOnly && seedingEnabled == c.seedingEnabled
                && String.valueOf(path).equals(String.valueOf(c.path))
                && String.valueOf(seedDestination).equals(String.valueOf(c.seedDestination));
    }

    public int hashCode() {
        return String.valueOf(path).hashCode();
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
