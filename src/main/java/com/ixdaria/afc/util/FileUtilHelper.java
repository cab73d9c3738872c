package com.ixdaria.afc.util;

import com.ixdaria.obc.DirectoryCleaner;

import java.io.File;

/**
 * The timed folder (see DirectoryCleaner) under the name and with the member names these callers
 * use.
 */
public class FileUtilHelper extends DirectoryCleaner {

    /** Whether the file was changed after the time (ms). */
    public boolean isModifiedSince(String path, long time) {
        return new File(path).lastModified() > time;
    }

    public VersionedFile parse(String name) {
        return parseFileName(name);
    }

    public boolean hasSuffix(String name) {
        return isTimedFileName(name);
    }

    public String makeSuffix(long time) {
        return getAddSuffix(time);
    }

    public String formatSuffix(long time) {
        return getAddSuffix(time);
    }

    /** Deletes the files that are not timed, see removeOlderFiles. */
    public void delete(File file, boolean recurse) {
        removeOlderFiles(file, recurse);
    }

    public void clearDir(File file, boolean recurse) {
        removeOlderFiles(file, recurse);
    }

    public void deleteFolder(File file, boolean recurse) {
        removeOlderFiles(file, recurse);
    }

    public void deleteAll(File file, boolean recurse) {
        removeOlderFiles(file, recurse);
    }

    /** Applies the versions up to the time, see rollForward. */
    public void deleteAt(File folder, long time, boolean recurse) {
        rollForward(folder, time, recurse);
    }

    public void deleteBefore(File folder, boolean recurse, long time) {
        rollForward(folder, time, recurse);
    }
}
