package com.ixdaria.afc.event;

/**
 * The counts of what a local copy moved, added up by the progress display.
 */
public class LocalCopiedInfo {
    public long bytes = 0;
    public long count = 0;
    public long fileCount = 0;
    public long dirCount = 0;
    public long linkCount = 0;
}
