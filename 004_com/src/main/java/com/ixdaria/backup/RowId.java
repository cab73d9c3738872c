/*
 * Wraps a long row identifier with value equality, a hash of its low 32 bits and a hex string
 * form.
 */
package com.ixdaria.backup;

public class RowId
{
    private long value;
    
    
    /**
     * Copying null gives -1 instead of throwing.
     */
    public RowId(RowId copy) { this(copy == null ? -1 : copy.value); }
    
    public RowId(long value) { this.value = value; }
    
    
    public final long getValue() { return value; }
    

    public final boolean equals(Object obj)
    {
        if (!(obj instanceof RowId))
        {
            // Comparing with anything that is not a RowId, null included, throws instead of
            // returning false.
            throw new RuntimeException("[IBptree.RowID] other is not of RowID type!");
        }
        
        RowId ridObj = (RowId) obj;
        
        return this.value == ridObj.value;
    }

    public final int hashCode()
    {
        // Keeps the low 32 bits, so ids that differ only above bit 31 share a hash and are still
        // told apart by equals.
        return (int)value;
    }

    public final String toString()
    {
        // E.g. value 255 prints as "Ox" followed by "ff".
        return new StringBuffer().append("Ox")
                   .append(Long.toHexString(value))
                   .toString();
    }    
}
