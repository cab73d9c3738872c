package com.ixdaria.afc.util;

/**
 * Compares versions made of dot-separated numbers, one part at a time; a missing part counts as
 * lower, so "5.0" is below "5.0.13".
 */
public class VersionComparator {

    /** Whether the version is the minimum or a later one. */
    public static boolean isAtLeast(String version, String minimum) {
        String[] v = StringUtil.split(version, ".");
        String[] m = StringUtil.split(minimum, ".");
        for (int i = 0; i < Math.min(v.length, m.length); i++) {
            int diff = Integer.parseInt(v[i].trim()) - Integer.parseInt(m[i].trim());
            if (diff != 0) return diff > 0;
        }
        return v.length >= m.length;
    }
}
