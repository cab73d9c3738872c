package com.ixdaria.afc.event;

/**
 * The bytes and items a step handled, here and at the destination.
 */
public class ProcessCountInfo {
    public long bytes = 0;
    public long count = 0;
    public long localBytes = 0;
}
