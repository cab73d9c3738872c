package com.ixdaria.obc;

/**
 * A row value of the block database: written into and read back from a record buffer.
 */
public interface DataFilter extends Cloneable
{
    /**
     * Writes the value into buff at size; a null buff only gives the end offset.
     */
    public int encode(byte[] buff, int size, int capacity) throws BackupException;

    public int finish() throws BackupException;

    /**
     * Reads length bytes of buff from index, and returns the offset past them.
     */
    public int decode(byte[] buff, int index, int length) throws BackupException;

    public Object clone();
}
