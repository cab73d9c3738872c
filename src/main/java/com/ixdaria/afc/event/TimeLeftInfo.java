package com.ixdaria.afc.event;

/**
 * How long and how many bytes a transfer still has to go.
 */
public class TimeLeftInfo {
    public long timeLeft = 0;
    public long bytesLeft = 0;
}
