package com.ixdaria.channel;

/**
 * Supports exceptions that occur in the Channel System
 */

public abstract class ProtocolException extends ServiceException {
    /**
     * Abstract base; catching ServiceException therefore also catches every protocol error.
     */
    public ProtocolException () {}
    public ProtocolException(String msg)
    {
        super(msg);
    }
}
