package com.ixdaria.backup;

import java.io.File;

/**
 * The entry of a file of the local backup folder under its restored name; the version ("2007" for
 * an Exchange 2007 file, else "") is kept as its extension type.
 */
public class LocalBackupFile extends FileItem
{
    public LocalBackupFile(File file, String name, String version)
    {
        super(file, name);
        setCategory(version);
    }
}
