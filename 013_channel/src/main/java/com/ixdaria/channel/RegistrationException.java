package com.ixdaria.channel;

/**
 * Signifies that an error occurred while registering a service.
 */

public class RegistrationException extends ProtocolException {
    /**
     * register catches it and rethrows it as RegisterFailedException.
     */
    public RegistrationException() {}
    public RegistrationException(String msg)
    {
        super(msg);
    }
}
