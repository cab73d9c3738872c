package com.ixdaria.channel;

/**
 * Signifies that a channel is corrupted.
 */

public class ChannelCorruptedException extends ProtocolException {
    /**
     * Makes ProtocolMonitor.run close and reopen the channel unless it is stopped.
     */
    public ChannelCorruptedException() {}
    public ChannelCorruptedException(String msg)
    {
        super(msg);
    }
}
