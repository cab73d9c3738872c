package com.ixdaria.obc;

/**
 * Class for storing normalized pathname and original pathname.
 */
public class PathPair {
    private String path;
    private String name;

    public PathPair(String path, String displayName) {
        this.path = path;
        this.name = displayName;
    }

    public final String getPath() {
        return path;
    }

    public final String getName() {
        return name;
    }

    /**
     * Check if the given path is this path or lies under it.
     * Appending the separator prevents false prefix matches like "/a/bc" and "/a/b".
     */
    public final boolean isUnder(String otherPath) {
        if (otherPath == null || otherPath.length() == 0) {
            return false;
        }

        // The separator is chosen from this path and applied to both.
        char sep = FileUtil.getSeparator(path);

        String normalizedThis = path;
        String normalizedOther = otherPath;
        // Path must be non-empty, since its last character is read.
        if (normalizedThis.charAt(normalizedThis.length() - 1) != sep) {
            normalizedThis += sep;
        }
        if (normalizedOther.charAt(normalizedOther.length() - 1) != sep) {
            normalizedOther += sep;
        }

        // True for equal paths and descendants: this "/a/b" and other "/a/b/c" give "/a/b/" and
        // "/a/b/c/", a match.
        return normalizedOther.startsWith(normalizedThis);
    }

    /**
     * Check if this path is the given path or lies under it.
     * Appending the separator prevents false prefix matches like "/a/bc" and "/a/b".
     */
    public final boolean isParentOf(String otherPath) {
        if (otherPath == null || otherPath.length() == 0) {
            return false;
        }

        char sep = FileUtil.getSeparator(path);

        String normalizedThis = path;
        String normalizedOther = otherPath;
        if (normalizedThis.charAt(normalizedThis.length() - 1) != sep) {
            normalizedThis += sep;
        }
        if (normalizedOther.charAt(normalizedOther.length() - 1) != sep) {
            normalizedOther += sep;
        }

        // The reverse test: this "/a/b/c" and other "/a/b" give true.
        return normalizedThis.startsWith(normalizedOther);
    }
}
