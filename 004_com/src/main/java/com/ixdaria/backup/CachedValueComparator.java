/*
 * Orders DataStream objects by their ByteSequence state and throws a RuntimeException for any
 * argument of another type.
 */
package com.ixdaria.backup;

import java.util.Comparator;

class CachedValueComparator implements Comparator
{
    public final int compare(Object first, Object second)
    {
        DataStream firstValue;
        DataStream secondValue;

        if (!(first instanceof DataStream))
        {
            throw new RuntimeException("[BlockDB.CACHED_VALUE_CMP.compare] o1 is not an instance of IBptree.IValue");
        }

        if (!(second instanceof DataStream))
        {
            throw new RuntimeException("[BlockDB.CACHED_VALUE_CMP.compare] o2 is not an instance of IBptree.IValue");
        }

        firstValue = (DataStream)first;
        secondValue = (DataStream)second;

        ByteSequence firstState = firstValue.getState();
        ByteSequence secondState = secondValue.getState();

        // A null state sorts before any non-null state, and two nulls compare equal; null against
        // a present state gives -1, the reverse gives 1.
        if (firstState == null)
        {
            return secondState == null ? 0 : -1;
        }
        else if (secondState == null)
        {
            return 1;
        }
        else
        {
            // Both states are present, so the ordering is whatever ByteSequence.compareTo defines.
            return firstState.compareTo(secondState);
        }
    }
}
