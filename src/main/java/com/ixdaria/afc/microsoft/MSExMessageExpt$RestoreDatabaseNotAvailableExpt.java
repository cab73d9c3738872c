package com.ixdaria.afc.microsoft;

public class MSExMessageExpt$RestoreDatabaseNotAvailableExpt extends MSExMessageExpt
{
    public MSExMessageExpt$RestoreDatabaseNotAvailableExpt( String message )
    {
        super( message );
    }
}
