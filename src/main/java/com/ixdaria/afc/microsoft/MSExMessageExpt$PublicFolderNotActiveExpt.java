package com.ixdaria.afc.microsoft;

public class MSExMessageExpt$PublicFolderNotActiveExpt extends MSExMessageExpt
{
    public MSExMessageExpt$PublicFolderNotActiveExpt( String message )
    {
        super( message );
    }
}
