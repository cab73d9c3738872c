package com.ixdaria.channel;

/**
 * Signifies that an error has occurred while registering a service.
 */

public class RegisterFailedException extends ProtocolException {
    /**
     * Its message names the service and the cause of the failure.
     */
    public RegisterFailedException() {}
    public RegisterFailedException(String msg)
    {
        super(msg);
    }
}
