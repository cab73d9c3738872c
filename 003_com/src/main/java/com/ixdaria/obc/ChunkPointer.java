/*
 * Pairs a BinaryKey with a long offset that is returned as its sort value. Each record is written
 * as the 8-byte offset, then the key bytes, an 8-byte number and a 4-byte index, and read parses
 * these fields back in the same order.
 */
package com.ixdaria.obc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A binary key that additionally carries a sort value, which is written ahead of the key data.
 */
public class ChunkPointer extends BinaryKey
{
    private long offset;

    public ChunkPointer(long offset, byte[] number, long length, int index)
    {
        super(number, length, index);
        this.offset = offset;
    }

    public final long getSortValue()
    {
        return offset;
    }

    public final void writeTo(DataOutputStream o) throws IOException
    {
        o.writeLong(offset);
        o.write(getBytes());
        o.writeLong(getNumber());
        o.writeInt(getIndex());
    }
    
    public static final BinaryKey read(DataInputStream in) throws IOException
    {
        long offset = in.readLong();
        
        // read always takes exactly 16 key bytes, so a record round-trips only when getBytes
        // returned 16 bytes; the long written by getNumber comes back as the constructor's length.
        byte[] number = new byte[16];
        in.readFully(number);
        
        long length = in.readLong();
        int index = in.readInt();     
               
        return new ChunkPointer(offset, number, length, index);
    }    
}
