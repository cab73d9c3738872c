package com.ixdaria.afc.util;

/**
 * Tells a version by its leading parts.
 */
public class VersionUtil {

    /** Whether the version is the prefix or starts with it followed by a dot, e.g. "4.1.0" matches "4". */
    public static boolean matches(String version, String prefix) {
        return version.equals(prefix) || version.startsWith(prefix + ".");
    }
}
