package com.ixdaria.obc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This delta unit represents the end of the file.
 * 
 */
public class DeltaCloseUnit extends DeltaUnit
{
	/**
	 * @see com.ixdaria.obc.DeltaUnit#getType()
	 */
	@Override
	public int getType()
	{
		// A CLOSE unit ends both merge() and the generator's output.
		return DeltaUnit.CLOSE;
	}

	/**
	 * @see com.ixdaria.obc.DeltaUnit#getLength()
	 */
	@Override
	public final long getLength()
	{
		// Zero, so reaching CLOSE never advances data positions.
		return 0;
	}

	/**
	 * @see com.ixdaria.obc.DeltaUnit#write(java.io.DataOutput)
	 */
	@Override
	public void write(DataOutput out) throws IOException
	{
		out.writeByte(DeltaUnit.CLOSE);
	}

	/**
	 * @see com.ixdaria.obc.DeltaUnit#read(java.io.DataInput)
	 */
	@Override
	protected final void read(DataInput in) {}

	/**
	 * @see com.ixdaria.obc.DeltaUnit#getSize()
	 */
	@Override
	public long getSize()
	{
		return 1; // 1 bytes.
	}

	public String toString()
	{
		return "[DeltaUnit.Close]";
	}
}
