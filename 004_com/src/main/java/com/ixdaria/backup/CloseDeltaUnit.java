/*
 * A delta unit with no payload: code 3, length zero, written as the single byte 3, and nothing
 * more to read after the code.
 */
package com.ixdaria.backup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CloseDeltaUnit extends DeltaUnit
{
    public final int getCode()
    {
        return 3;
    }

    public final long getLength()
    {
        return 0L;
    }

    public final void writeUnit(DataOutput stream)
        throws IOException
    {
        stream.writeByte(3);
    }

    protected final void readUnitBody(DataInput stream)
    {
    }

    public final String toString()
    {
        String info = "[DeltaUnit.Close]";

        return info;
    }
}
