/*
 * Exceptions for Exchange message operations, built on MSExchangeExpt, with one subclass per
 * failure condition. Subclasses built without a message take a fixed text, an empty string, or a
 * text looked up from MSExMessageRes.
 */
package com.ixdaria.afc.microsoft;

public class MSExMessageExpt extends MSExchangeExpt
{

    /**
     * Shared lookup object created when this class initializes, used by the no-argument
     * constructors below.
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

    /**
     * Only the cause's message is kept, appended after a space; the cause object is not passed on,
     * and a null cause fails on getMessage.
     */
    public MSExMessageExpt( String message, Throwable t )
    {
        super( message + " " + t.getMessage() );
    }

    public static class DatabaseNotActiveExpt extends MSExMessageExpt
    {
        public DatabaseNotActiveExpt( String message )
        {
            super( message );
        }
    }

    public static class ExchangeFailLoadNativeDll extends MSExMessageExpt
    {

        /**
         * Defaults to an empty message rather than a looked-up text.
         */
        public ExchangeFailLoadNativeDll()
        {
            this( "" );
        }

        public ExchangeFailLoadNativeDll( String message )
        {
            super( message );
        }

        public ExchangeFailLoadNativeDll( String message,
                Throwable t )
        {
            super( message, t );
        }

    }

    public static class ExchangeNotInstalled extends MSExMessageExpt
    {
        public ExchangeNotInstalled()
        {
            // The message is looked up by key each time an instance is made.
            this( messageRes.getMessage( MSExMessageRes.EXCHANGE_NOT_INSTALLED ) );
        }

        public ExchangeNotInstalled( String message )
        {
            super( message );
        }

        public ExchangeNotInstalled( String message, Throwable t )
        {
            super( message, t );
        }
    }

    public static class PublicFolderNotActiveExpt extends MSExMessageExpt
    {
        public PublicFolderNotActiveExpt( String message )
        {
            super( message );
        }
    }

    public static class RestoreDatabaseNotAvailableExpt extends MSExMessageExpt
    {
        public RestoreDatabaseNotAvailableExpt( String message )
        {
            super( message );
        }
    }

    public static class ServerNotFoundExpt extends MSExMessageExpt
    {
        public ServerNotFoundExpt( String message )
        {
            super( message );
        }
    }

    public static class UnableToLoadLibrary extends MSExMessageExpt
    {
        public UnableToLoadLibrary()
        {
            this( messageRes.getMessage( MSExMessageRes.UNABLE_TO_LOAD_LIBRARY ) );
        }

        public UnableToLoadLibrary( String message )
        {
            super( message );
        }

        public UnableToLoadLibrary( String message, Throwable t )
        {
            super( message, t );
        }
    }

    public static class UserNotFoundExpt extends MSExMessageExpt
    {
        public UserNotFoundExpt()
        {
            // Fixed text instead of a resource lookup.
            this( "Mailbox not available" );
        }

        public UserNotFoundExpt( String message )
        {
            super( message );
        }
    }
}
