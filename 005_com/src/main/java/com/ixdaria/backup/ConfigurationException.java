package com.ixdaria.backup;

/**
 * Exception raised with a message from the message bundle.
 *
 */
public class ConfigurationException extends BackupIoException
{
    /**
     * Constructs a {@code ConfigurationException} with the default message.
     */
    public ConfigurationException()
    {
        // Without a message, the text for MessageBundle.DEFAULT_KEY is taken from the bundle
        // returned by getMessages.
        this(getMessages()
            .getMessage( MessageBundle.DEFAULT_KEY ));
    }

    /**
     * Constructs a {@code ConfigurationException} with the specified detail message.
     *
     * @param message The detail message.
     */
    public ConfigurationException( String message )
    {
        super(message);
    }
}
