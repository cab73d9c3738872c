package com.ixdaria.channel;

/**
 * Signifies that a service has already been registered.
 */

public class AlreadyRegisteredException extends ProtocolException {
    /**
     * Thrown when register is called again after it succeeded.
     */
    public AlreadyRegisteredException() {}
    public AlreadyRegisteredException(String msg)
    {
        super(msg);
    }
}
