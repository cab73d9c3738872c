package com.ixdaria.channel;

/**
 * Signifies that an entry is not in the own channel.
 */

public class ElementNotFoundException extends ProtocolException {
    /**
     * removeRequest and removeResponse throw it; ProtocolMonitor logs it.
     */
    public ElementNotFoundException() {}
    public ElementNotFoundException(String msg)
    {
        super(msg);
    }
}
