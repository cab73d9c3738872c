/*
 * Takes a one-time snapshot of a file item's path, size, modification time and restorable flag,
 * and serves it through getters. A restorable item is measured on the local disk with
 * java.io.File; any other item takes its size and time from the backup session by its local path.
 * The package-level constructor ignores its marker and delegates.
 */
package com.ixdaria.obc;

import java.io.File;

public class FileDeltaInfo
{
    private long size;
    private long lastModified;
    private boolean isLocal;
    private String path;
    private final EntryFactory factory;

    private FileDeltaInfo(EntryFactory factory, FileItem fileItem, BackupSession backupSet)
    {
        this.factory = factory;
        isLocal = fileItem.isRestorable();
        path = fileItem.getLocalPath();
        lastModified = fileItem.getLastModified();
        // java.io.File.length returns 0 for a missing path, so a restorable item whose file is
        // gone reads as size 0.
        if (isLocal)
            size = (new File(path)).length();
        else
        {
            size = backupSet.getFileSize(fileItem.getLocalPath());
            lastModified = backupSet.getFileLastModified(fileItem.getLocalPath());
        }
    }

    public long getSize()
    {
        return size;
    }

    public long getLastModified()
    {
        return lastModified;
    }

    public boolean isLocalFile()
    {
        return isLocal;
    }

    public String getPath()
    {
        return path;
    }

    FileDeltaInfo(EntryFactory factory, FileItem fileItem, BackupSession backupSet, PackageAccessMarker paramaccessmarker)
    {
        this(factory, fileItem, backupSet);
    }
}
