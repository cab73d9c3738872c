/*
 * Comparator that orders DataBlock objects by ascending getOffset(), with equal offsets comparing
 * as 0; any argument that is not a DataBlock raises a RuntimeException.
 */
package com.ixdaria.backup;

import java.util.Comparator;

class BlockComparator
    implements Comparator
{
    public final int compare(Object o1, Object o2)
    {
        // A null argument also fails this instanceof test, so it raises this type exception.
        if (!(o1 instanceof DataBlock))
        {
            throw new RuntimeException("[BlockFile.ABLOCK_CMP.compare] o1 is not an instance of ABlock");
        }
        if (!(o2 instanceof DataBlock))
        {
            throw new RuntimeException("[BlockFile.ABLOCK_CMP.compare] o2 is not an instance of ABlock");
        }
        if (o1 == null)
        {
            throw new RuntimeException("[BlockFile.ABLOCK_CMP.compare] o1 cannot be null");
        }
        if (o2 == null)
        {
            throw new RuntimeException("[BlockFile.ABLOCK_CMP.compare] o2 cannot be null");
        }

        long c1 = ((DataBlock) o1).getOffset();
        long c2 = ((DataBlock) o2).getOffset();

        // Comparing instead of subtracting keeps the sign right for long offsets, which an
        // int-cast difference could lose.
        if (c1 == c2)
        {
            return 0;
        }
        else if (c1 < c2)
        {
            return -1;
        }
        else
        {
            return 1;
        }
    }
}
