package com.ixdaria.afc.util.nix;

import java.io.InputStream;

/** A handle of an opened file, either a native handle or an input stream
 *
 * Used in openFile, read, skip and closeFile
 *
 */
public class NixFileHandle
{
    /**
     * Only one field is meaningful. Native handles set lHandle and leave isFile null; stream
     * handles set isFile and leave lHandle 0.
     */
    public long lHandle = 0;
    public InputStream isFile = null;
    
    public NixFileHandle( long lHandle)
    {
        this.lHandle = lHandle;
    }
    
    public NixFileHandle( InputStream isFile)
    {
        this.isFile = isFile;
    }
}
