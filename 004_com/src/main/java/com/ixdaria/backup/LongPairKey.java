/*
 * A hash key pairing two long values with a DeltaUnit payload. Equality and hashing use only the
 * two longs, so keys carrying different units still compare equal.
 */
package com.ixdaria.backup;

class LongPairKey
{
    private long first;
    private long second;
    private DeltaUnit unit;

    public LongPairKey(long key1, long key2, DeltaUnit unit)
    {
        this.first = key1;
        this.second = key2;
        this.unit = unit;
    }

    public final long getFirst()
    {
        return first;
    }

    public final long getSecond()
    {
        return second;
    }

    public final DeltaUnit getUnit()
    {
        return unit;
    }

    public final boolean equals(Object key)
    {
        return (key instanceof LongPairKey)
            && (first == ((LongPairKey)key).first)
            && (second == ((LongPairKey)key).second);
    }

    public final int hashCode()
    {
        // Folds each long into an int the way Long.hashCode does, then combines them as 31*first +
        // second. For example, first 1 and second 2 give 33.
        return 31 * (int)(first ^ (first >>> 32)) + (int)(second ^ (second >>> 32));
    }

    public final String toString()
    {
        return new StringBuffer()
                .append(first).append(",").append(second).toString();
    }
}
