package com.ixdaria.obc;

/**
 * A fixed-size table of index entries, each stored as a pair of ints.
 */
class IntPairTable
{
    private int[][] table;

    private final TableOwner owner;

    /**
     * The table always holds 32768 entries, and each is zero until set.
     */
    public IntPairTable(TableOwner tableOwner, int fileSize)
    {
        owner = tableOwner;

        table = new int[32768][2];
        for (int i = 0; i < table.length; i++)
        {
            for (int j = 0; j < table[i].length; j++)
            {
                table[i][j] = 0;
            }
        }
    }

    /**
     * Writes all 65536 ints in index order, prevIdx before dataOffset for each entry, whether or
     * not the entry was ever set.
     */
    public final void writeTo(RandomAccessStore file)
    {
        for (int i = 0; i < table.length; i++)
        {
            for (int j = 0; j < table[i].length; j++)
            {
                file.writeInt(table[i][j]);
            }
        }
    }

    /**
     * Set the given index of the File table with the specified values.
     */
    public final void setEntry(int index, int prevIdx, long dataOffset)
    {
        IndexEntry2 e = new IndexEntry2(owner, prevIdx, dataOffset);
        table[index][0] = IndexEntry2.peekPrevIdx(e);
        table[index][1] = IndexEntry2.peekDataOffset(e);
    }

    /**
     * Return the file table entry with the specified index.
     */
    public final IndexEntry2 getEntry(int index)
    {
        int prevIdx = table[index][0];
        int dataOffset = table[index][1];

        return new IndexEntry2(owner, prevIdx, dataOffset);
    }

    /**
     * After release, any get, set or write throws NullPointerException.
     */
    public final void release()
    {
        table = null;
    }
}
