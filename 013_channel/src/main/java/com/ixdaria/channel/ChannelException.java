package com.ixdaria.channel;

/**
 * Signifies that an error has occurred within the Channel system.
 */

public class ChannelException extends ProtocolException {
    /**
     * Checked; ProtocolMonitor's constructor declares it, and ChannelEngagedException extends it.
     */
    public ChannelException() {}
    public ChannelException(String msg)
    {
        super(msg);
    }
}
