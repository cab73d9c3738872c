/*
 * Wraps a native FileEntry as a PathEntry, passing its path twice, its link target, its base name
 * and its size.
 */
package com.ixdaria.backup;

import com.ixdaria.ani.util.FileEntry;

public class NativeFileRef extends PathEntry
{
    FileEntry nativeFile;

    NativeFileRef(FileEntry nativeFile)
    {
        super(null, nativeFile.getPath(), nativeFile.getPath(), nativeFile.FileSystemObjectTargetPath(), new java.io.File(nativeFile.getPath()).getName(), nativeFile.getSize());
        this.nativeFile = nativeFile;
    }
}
