package com.ixdaria.channel;

/**
 * Occurs when a target of a protocol request is not found.
 */

public class TargetNotFoundException extends ProtocolException {
    /**
     * GeneralService throws it for no reply, a refused reply or an illegal reply.
     */
    public TargetNotFoundException() {}
    public TargetNotFoundException(String msg)
    {
        super(msg);
    }
}
