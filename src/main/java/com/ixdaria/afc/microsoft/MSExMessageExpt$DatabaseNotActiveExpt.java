package com.ixdaria.afc.microsoft;

public class MSExMessageExpt$DatabaseNotActiveExpt extends MSExMessageExpt
{
    public MSExMessageExpt$DatabaseNotActiveExpt( String message )
    {
        super( message );
    }
}
