package com.ixdaria.afc.microsoft;

public class MSExMessageExpt$UnableToLoadLibrary extends MSExMessageExpt
{
    /**
     * The default text is looked up in the shared resource under UNABLE_TO_LOAD_LIBRARY.
     */
    public MSExMessageExpt$UnableToLoadLibrary()
    {
        this( messageRes.getMessage( MSExMessageRes.UNABLE_TO_LOAD_LIBRARY ) );
    }

    public MSExMessageExpt$UnableToLoadLibrary( String message )
    {
        super( message );
    }

    public MSExMessageExpt$UnableToLoadLibrary( String message, Throwable t )
    {
        super( message, t );
    }
}
