/*
 * Loads checksum pairs from a fixed binary file instead of computing them, and prints delta units
 * to standard output with a timestamp. getFullPairs reads records until end of file and sets the
 * list's maximum position to the largest size seen; emitUnit never uses its writer argument.
 */
package com.ixdaria.obc;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

import unnamed.AfcDebug;

class DebugPairSource extends DeltaBuilder
{
    public final PairList getFullPairs(ChecksumWriter checksumWriter)
    {
        //get preset pairs
        PairList list = new PairList();
        int maxpos = 0;

        DataInputStream is;
        try {
            is = new DataInputStream(new FileInputStream(AfcDebug.pairFile));
        }
        catch(IOException ex)
        {
            //if fails, just do nothing
            return list;
        }
        try {
            try {
                for(;;)
                {
                    // Each record is 36 bytes: int start, 16-byte digest, long hash, int size and
                    // one discarded int; a truncated final record throws EOFException and is
                    // dropped.
                    int start = is.readInt();
                    byte digest[] = new byte[16];
                    is.readFully(digest);
                    long hash = is.readLong();
                    int size = is.readInt();
                    is.readInt();
                    list.add(new ChecksumPair(start, digest, hash, size));
                    if(maxpos < size)
                    {
                        maxpos = size;
                        list.setMaxPosition(maxpos);
                    }
                }
            }
            catch(EOFException ex)
            {
            }
            finally {
                is.close();
            }
        }
        catch(IOException ex)
        {
        }
    return list;
    }

    public final void emitUnit(ChecksumWriter checksumWriter, DeltaUnit unit)
    {
        System.out.println((new StringBuffer()).append(DateFormatter.getTimestamp()).append(unit.toString()).toString());
    }

}
