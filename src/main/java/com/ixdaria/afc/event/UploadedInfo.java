package com.ixdaria.afc.event;

/**
 * The counts of what an upload moved, added up by the progress display.
 */
public class UploadedInfo {
    public long bytes = 0;
    public long count = 0;
    public int fileCount = 0;
    public int dirCount = 0;
    public int linkCount = 0;
}
