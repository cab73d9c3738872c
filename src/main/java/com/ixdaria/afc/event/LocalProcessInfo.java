package com.ixdaria.afc.event;

/**
 * The bytes and files a local step handled.
 */
public class LocalProcessInfo {
    public long bytes = 0;
    public int fileCount = 0;
}
