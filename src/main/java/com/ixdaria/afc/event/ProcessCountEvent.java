package com.ixdaria.afc.event;

/**
 * The counts of a step, added up by the progress display.
 */
public class ProcessCountEvent {
    public int fileCount = 0;
    public long statType = 0;
    public long localStatType = 0;
}
