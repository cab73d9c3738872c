package com.ixdaria.afc.event;

/**
 * The counts of one file handled by a task, added up by the progress display.
 */
public class ProcessEvent {
    public int fileCount = 0;
    public long uploadSize = 0;
    public long localSize = 0;
}
