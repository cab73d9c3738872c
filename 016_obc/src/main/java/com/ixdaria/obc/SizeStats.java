package com.ixdaria.obc;

/**
 * This class records statistics of the size of files.
 *
 */
public class SizeStats
{
    /**
     * bytes is the total size and count the number of files; both start at 0.
     */
    public long bytes;
    public long count;
}
