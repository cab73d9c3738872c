package com.ixdaria.afc.microsoft;

public class MSExMessageExpt$ServerNotFoundExpt extends MSExMessageExpt
{
    public MSExMessageExpt$ServerNotFoundExpt( String message )
    {
        super( message );
    }
}
