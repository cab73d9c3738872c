/*
 * A BfsException subtype whose two constructors pass a message, and optionally a root cause,
 * straight up to the superclass.
 */
package com.ixdaria.obc;

public class ClientException extends BfsException
{
//----------------------------------------------------------------------------
    // constructor
    public ClientException(String message)
    {
        super(message);
    }

    public ClientException(String message, Throwable rootCause)
    {
        super(message, rootCause);
    }

} // end of ClientException
