package com.ixdaria.afc.microsoft;

public class MSExMessageExpt extends MSExchangeExpt
{

    /**
     * Shared resource that subclasses use for their default messages.
     */
    static final MSExMessageRes messageRes = new MSExMessageRes();

    public MSExMessageExpt()
    {
        super( "Unspecified Exchange Message exception" );
    }

    public MSExMessageExpt( String message )
    {
        super( message );
    }

    public MSExMessageExpt( String message, Throwable t )
    {
        // The cause's message is appended to the text, but the Throwable itself is not kept as the
        // cause.
        super( message + " " + t.getMessage() );
    }

}
