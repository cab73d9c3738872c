/*
 * Declares what a backup source must provide: open and classify paths, list roots and folders into
 * a BackupFileBdb behind an EntryCursor, apply the set's selection and filters, and map entries to
 * keys. Implementations fill the entry table first and then hand back a cursor that callers walk
 * with hasNextEntry and nextEntry. The static helpers combine paths as text and leave
 * normalization to FileOps.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.ani.util.NativeFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public abstract class BackupFileSource
{
    public abstract FileHandle openFile(String path, boolean noContent) throws IOException;

    public abstract boolean isFolder(BackupFile source);

    public abstract Object nextEntry(EntryCursor cursor);

    public abstract boolean hasNextEntry(EntryCursor cursor);

    public abstract EntryCursor listFolder(SourceFileSelector selector,
            BackupFile source,
            BackupFileBdb currentEntries) throws IOException;

    public abstract boolean isLink(String path, FileHandle fh);

    public abstract String resolveCanonicalPath(String path, FileHandle fh);

    public abstract boolean isSelected(String path);

    public abstract boolean isSelectedFile(String path);

    public abstract boolean addFilePaths(String base, ArrayList out);
    public abstract boolean addFilesFiltered(ArrayList out, String base, boolean filterIn, boolean filterEx);

    public abstract boolean addFiles(ArrayList out, String path);

    /**
     * Absolute means a leading slash, a colon at index 1 or a leading double backslash. Because
     * only index 1 is checked, "c:foo" also counts as absolute. An empty string returns false.
     */
    public static final boolean isAbsolutePath(String path)
    {
        return path.startsWith("/") ||
                (path.length() > 1 && path.charAt(1) == ':') ||
                path.startsWith("\\\\"); // windows UNC
    }

    // resolves b against the folder of a
    public static final String joinPath(String a, String b)
    {
        // Keeps everything up to and including the last platform separator. When a has no
        // separator, lastIndexOf gives -1, so dir is empty and b is normalized alone.
        String dir = a.substring(0, a.lastIndexOf(File.separatorChar)+1);
        return BackupFileSource.normalizePath(dir+b);
    }

    /**
     * An absolute path ignores prefix. A relative path is joined to the folder part of prefix, so
     * prefix should name a file or end in a separator.
     */
    public static final String resolvePath(String prefix, String path)
    {
        if (isAbsolutePath(path))
            return BackupFileSource.normalizePath(path);
        return joinPath(prefix, path);
    }

    public static final String normalizePath(String path)
    {
        return FileOps.normalize(path);
    }

    public abstract File getRootFolder();

    public abstract EntryCursor listRoot(SourceFileSelector selector, BackupFileBdb entryList) throws IOException;

    public abstract BackupFile createBackupFile(NativeFile f, String canPath);

    public abstract String getKey(BackupFile source);

    public abstract String getFullPath(BackupFile source);

    public abstract void cancel();

    public abstract int getExclusionLevel(String path);

    public abstract BackupFileBdb createFileList(String tables);

    public abstract void renamePrefix(String src, String target);
}
