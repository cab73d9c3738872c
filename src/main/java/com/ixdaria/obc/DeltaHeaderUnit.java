package com.ixdaria.obc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This delta unit starts a delta file: only its type byte is written.
 */
public class DeltaHeaderUnit extends DeltaUnit
{
	@Override
	public int getType()
	{
		return DeltaUnit.HEADER;
	}

	@Override
	public final long getLength()
	{
		return 0;
	}

	@Override
	public void write(DataOutput out) throws IOException
	{
		out.writeByte(DeltaUnit.HEADER);
	}

	@Override
	protected final void read(DataInput in) {}

	@Override
	public long getSize()
	{
		return 1; // 1 bytes.
	}

	public String toString()
	{
		return "[DeltaUnit.Header]";
	}
}
