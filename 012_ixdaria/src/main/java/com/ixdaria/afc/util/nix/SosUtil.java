package com.ixdaria.afc.util.nix;

import com.ixdaria.afc.util.nix.NixFileList.NixFile;

/** The purpose of this class is to get file stat from Sun OS.
 *
 */
public class SosUtil extends NixUtil
{
    public SosUtil( boolean networkMode)
    {
        super(networkMode);
    }

    /* Gets the stat of the path
     *
     */
    public final NixFile getFileStat( String sPath)
    {
        NixFile nixFileStat = new NixFile("",0,0,0,false,false,0,0);

        // Get the stat from AFC native code
        getFileStatSos( sPath, nixFileStat);

        return nixFileStat;
    }

    // Get the stat of a file path for Sun OS native code. 
    public native void getFileStatSos( String sPath, NixFile nixFileStat);

}
