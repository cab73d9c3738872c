package com.ixdaria.channel;

/**
 * Signifies that an error has occurred within a service.
 */

public class ServiceException extends Exception {
    /**
     * Checked root; processRequests logs it and stores no response.
     */
    public ServiceException() {}
    public ServiceException(String msg)
    {
        super(msg);
    }
}
