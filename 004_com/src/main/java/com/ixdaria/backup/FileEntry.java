package com.ixdaria.backup;

import java.io.File;

/**
 * Adds no behavior beyond constructing a LocalFileRecord for the file and name.
 */
public class FileEntry extends FileItem
{
    public FileEntry(File file, String name)
    {
        super(file, name);
    }
}  // end of class FileEntry
