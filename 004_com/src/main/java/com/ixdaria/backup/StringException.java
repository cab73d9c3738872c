package com.ixdaria.backup;

/**
 * Carries only a message; no cause is chained.
 */
public class StringException extends BlockFileException
{
    /**
     * Create a new exception with the specified message
     * @param message String
     */
    public StringException(String message)
    {
        super(message);
    }
}
