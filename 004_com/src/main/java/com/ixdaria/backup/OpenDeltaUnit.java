/*
 * Marker delta unit with type code 0 and no payload: its size is zero, writing emits only the type
 * byte, and reading consumes nothing after it.
 */
package com.ixdaria.backup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class OpenDeltaUnit
    extends DeltaUnit
{
    public final int getTypeCode()
    {
        return 0;
    }

    public final long getSize()
    {
        return 0L;
    }

    public final void writeUnit(DataOutput out)
        throws IOException
    {
        out.writeByte(getTypeCode());
    }

    protected final void readUnitBody(DataInput in)
    {
    }

    public final String toString()
    {
        return "[DeltaUnit.Open]";
    }
}
