/*
 * A DeltaException subtype that carries only a message, which is passed unchanged to the
 * superclass.
 */
package com.ixdaria.obc;

public class ObcMessageException extends DeltaException
{

    public ObcMessageException(String message)
    {
        super(message);
    }
}
