package com.ixdaria.channel;

/**
 * Exception signals that a channel is active.  Attempt must be made at a later time.
 */

public class ChannelEngagedException extends ChannelException {
    /**
     * ProtocolMonitor.run logs it while reopening a channel and carries on.
     */
    public ChannelEngagedException() {}
    public ChannelEngagedException(String msg)
    {
        super(msg);
    }
}
