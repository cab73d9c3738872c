package com.ixdaria.afc.microsoft;

public class MSExMessageExpt$ExchangeFailLoadNativeDll extends MSExMessageExpt
{

    /**
     * Unlike the sibling classes, this no-argument form uses an empty message instead of a
     * localized default.
     */
    public MSExMessageExpt$ExchangeFailLoadNativeDll()
    {
        this( "" );
    }

    public MSExMessageExpt$ExchangeFailLoadNativeDll( String message )
    {
        super( message );
    }

    public MSExMessageExpt$ExchangeFailLoadNativeDll( String message,
            Throwable t )
    {
        super( message, t );
    }

}
