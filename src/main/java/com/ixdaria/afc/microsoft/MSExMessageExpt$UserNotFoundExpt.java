package com.ixdaria.afc.microsoft;

public class MSExMessageExpt$UserNotFoundExpt extends MSExMessageExpt
{
    public MSExMessageExpt$UserNotFoundExpt()
    {
        this( "Mailbox not available" );
    }

    public MSExMessageExpt$UserNotFoundExpt( String message )
    {
        super( message );
    }
}
