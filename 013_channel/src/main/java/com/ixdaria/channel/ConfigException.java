package com.ixdaria.channel;

/**
 * Signifies that an error has occurred in the configuration of the channel system.
 */

public class ConfigException extends ProtocolException {
    /**
     * GeneralService's constructor only prints it and finishes constructing.
     */
    public ConfigException() {}
    public ConfigException(String msg)
    {
        super(msg);
    }
}
