package com.ixdaria.backup;

import com.ixdaria.ani.util.FileEntry;

/**
 * Carries a native file entry as a PathEntry so it can be cast back later.
 */
public class NativeFileRef implements PathEntry
{
    FileEntry nativeFile;

    NativeFileRef(FileEntry nativeFile)
    {
        this.nativeFile = nativeFile;
    }
}
