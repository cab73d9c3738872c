/*
 * Defines the contract a backup source must meet: looking up path entries, answering whether paths
 * are selected or deselected, resolving link targets, and creating handles that SelectionEvaluator
 * walks. Subclasses supply all the lookups. The static helpers here only classify and combine path
 * strings. They resolve a possibly relative link target against the path of the item that refers
 * to it.
 */
package com.ixdaria.backup;

import com.ixdaria.ani.util.FileEntry;
import com.ixdaria.afc.util.FileOps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public abstract class BackupSource
{

    public abstract PathEntry getEntry(String path);
    public abstract boolean isSelected(BackupFileLocal s);

    public abstract Object getHandleData(SourceHandle tmpHandle);
    public abstract boolean isHandleValid(SourceHandle handle);
    public abstract SourceHandle createHandle(SelectionEvaluator eval, BackupFileLocal src, TempStore store) throws IOException;

    public abstract boolean isTargetCovered(String path, PathEntry pathEntry);
    public abstract String resolveTargetPath(String path, PathEntry pathEntry);

    public abstract boolean isSelectedPath(String path);
    public abstract boolean isDeselectedPath(String path);
    public abstract boolean containsPath(String path, ArrayList extraPaths);

    public abstract boolean matchesPath(ArrayList sourceList, String path, boolean equals, boolean all);

    public abstract boolean matchesAnyPath(ArrayList sourceList, String path);

    public static final boolean isAbsolutePath(String s)
    {
        // A leading "/", a colon as the second character (a drive letter) or a leading double
        // backslash counts as absolute, so "C:x" is absolute and the empty string is not.
        return s.startsWith("/") || s.length() > 1 && s.charAt(1) == ':' || s.startsWith("\\\\");
    }

    public static final String resolveRelativePath(String s, String s1)
    {
        // Keeps the base up to and including its last File.separatorChar. If the base has no such
        // separator, lastIndexOf gives -1, the prefix is empty and only s1 is normalized. For
        // example "/a/b/item" with "../c" becomes "/a/b/../c" before normalization.
        String s3 = s.substring(0, s.lastIndexOf(File.separatorChar) + 1);
        String s2 = normalizePath((new StringBuffer()).append(s3).append(s1).toString());
        return s2;
    }

    public static final String resolvePath(String s, String s1)
    {
        // Absolute targets ignore the base entirely; only relative ones are joined to the base's
        // directory.
        return isAbsolutePath(s1) ? normalizePath(s1) : resolveRelativePath(s, s1);
    }

    public static final String normalizePath(String path)
    {
        // All path normalization goes through FileOps.normalize, so every helper above shares its
        // rules.
        return FileOps.normalize(path);
    }

    public abstract File getRootDir();

    public abstract SourceHandle openHandle(SelectionEvaluator selectionEvaluator, TempStore store) throws IOException;
    public abstract BackupFileLocal findItem(FileEntry dir_list, String path);
    public abstract String getItemPath(BackupFileLocal src);
    public abstract String getItemName(BackupFileLocal src);

    public abstract void reset();

}
