/*
 * Wraps a NativeFile so it can be passed around as a FileHandle.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.ani.util.NativeFile;

public class NativeFileHandle implements FileHandle
{
    NativeFile file;

    NativeFileHandle(NativeFile f)
    {
        this.file = f;
    }
}
