package com.ixdaria.obc;

/**
 * This class should be used when there is incorrect client Type.
 */
public class ClientTypeException
    extends LoginException
{
    /**
     * Constructs a default <code>ClientTypeException</code> with the client type message.
     */
    public ClientTypeException()
    {
        this(LoginException.getResources().getMessage("CLIENT_TYPE_INCORRECT"));
    }

    /**
     * Constructs an <code>ClientTypeException</code> with the specified detail message.
     *
     * @param msg String
     */
    public ClientTypeException(String msg)
    {
        super(msg);
    }
}
