package com.ixdaria.afc.util.nix;

import com.ixdaria.afc.util.nix.NixFileList.NixFile;

/** The purpose of this class is to get file stat from HP/UX.
 *
 */
public class HpxUtil extends NixUtil
{
    public HpxUtil( boolean networkMode)
    {
        super(networkMode);
    }

    /* Gets the stat of the path
     *
     */
    public final NixFile getFileStat( String sPath)
    {
        // Placeholder with an empty path and zero fields. The same object goes to the native call
        // and is returned, so unset fields stay empty or zero.
        NixFile nixFileStat = new NixFile("",0,0,0,false,false,0,0);

        // Get the stat from AFC native code
        getFileStatHpx( sPath, nixFileStat);
        
        return nixFileStat;
    }

    // Get the stat of a file path for HP/UX native code.
    public native void getFileStatHpx( String sPath, NixFile nixFileStat);

}
