package com.ixdaria.afc.microsoft;

public class MSExMessageExpt$ExchangeNotInstalled extends MSExMessageExpt
{
    /**
     * The default text is looked up in the shared resource under EXCHANGE_NOT_INSTALLED.
     */
    public MSExMessageExpt$ExchangeNotInstalled()
    {
        this( messageRes.getMessage( MSExMessageRes.EXCHANGE_NOT_INSTALLED ) );
    }

    public MSExMessageExpt$ExchangeNotInstalled( String message )
    {
        super( message );
    }

    public MSExMessageExpt$ExchangeNotInstalled( String message, Throwable t )
    {
        super( message, t );
    }
}
