/*
 * Mutable holder pairing a byte block with a timestamp, a count and a flag; the timestamp is fixed
 * at construction, while count, flag and data can change.
 */
package com.ixdaria.obc;

/**
 * Holds a data block together with its timestamp, a count and a flag.
 */
class BlockEntry
{
    private long timestamp;
    private int count;
    private byte[] data;
    private boolean flagged;
    
    /**
     * Constructor for BlockEntry.
     */
    public BlockEntry(long timestamp, int count, byte[] data, boolean flag)
    {
        this.timestamp= timestamp;
        this.count= count;
        this.data= data;
        this.flagged= flag;
    }    
    
    public final long getTimestamp()
    {
        return timestamp;
    }    
    
    public final int getCount()
    {
        return count;
    }    
    
    public final void setCount(int count)
    {
        this.count= count;
    }
    
    public final byte[] getData()
    {
        return data;
    }
    
    public final boolean isFlagged()
    {
        return flagged;
    }
    
    public final void setFlagged(boolean flagged)
    {
        this.flagged= flagged;
    }
    
    /**
     * Replaces the entry's data with the given array reference, not a copy, and returns that same
     * array so the call can sit inside an expression.
     */
    static final byte[] setData(BlockEntry blockEntry, byte[] data) 
    { 
        return blockEntry.data= data;
    }    
}
