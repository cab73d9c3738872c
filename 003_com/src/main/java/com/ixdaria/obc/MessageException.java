package com.ixdaria.obc;

/**
 * Thrown when a message failure occurs.
 */
public class MessageException extends BfsException
{
    /**
     * The message is passed unchanged to BfsException.
     */
    public MessageException( String message )
    {
        super( message );
    }
}
