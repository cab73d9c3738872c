package com.ixdaria.obc;

/**
 * This class uses the default messages.
 */
public class DefaultMessageException extends LocalizedException2
{
    /**
     * Constructs a DefaultMessageException with a default message.
     */
    public DefaultMessageException()
    {
        // Uses the message looked up for ConfigDefaults.DEFAULT_SETTINGS.
        this( getMessages().getMessage( ConfigDefaults.DEFAULT_SETTINGS ) );
    }

    /**
     * Constructs a DefaultMessageException with a message.
     *
     * @param message the error message
     */
    public DefaultMessageException( String message )
    {
        super( message );
    }
}
