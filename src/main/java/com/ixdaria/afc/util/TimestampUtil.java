package com.ixdaria.afc.util;

import java.io.File;

/**
 * The date helpers under the name its callers use (they are those of DateFormatter), and the
 * timed folder's suffix and clean-up (see FileUtilHelper).
 */
public class TimestampUtil extends DateFormatter {

    private final FileUtilHelper folder = new FileUtilHelper();

    public String getSuffix(long time) {
        return folder.formatSuffix(time);
    }

    public void checkPath(File dir, boolean recurse) {
        folder.delete(dir, recurse);
    }
}
