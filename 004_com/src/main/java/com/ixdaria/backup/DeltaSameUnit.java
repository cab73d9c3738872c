/*
 * Delta unit of type 2 that records a range by offset and length, both longs. On the wire it takes
 * 17 bytes: the type byte, then the offset, then the length. readUnitBody reads only the two
 * longs, so the caller must already have consumed the type byte. toString shows both values in
 * hex, so an offset of 4096 prints as 0x1000.
 */
package com.ixdaria.backup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.MessageFormat;

public class DeltaSameUnit extends DeltaUnit
{
	private long offset;
	private long length;

	public final int getUnitType()
	{
		return 2;
	}

	public DeltaSameUnit()
	{
	}

	public final long getOffset2()
	{
		return offset;
	}

	public final long getSize()
	{
		return length;
	}

	public DeltaSameUnit(long offset,long length)
	{
		this.offset = offset;
		this.length = length;
	}

	public final void writeUnit(DataOutput out)
		throws IOException
	{
		out.writeByte(getUnitType());
		out.writeLong(offset);
		out.writeLong(length);
	}

	protected final void readUnitBody(DataInput in)
		throws IOException
	{
		offset = in.readLong();
		length = in.readLong();
	}

	public final String toString()
	{
		String msg = "[DeltaUnit.Use][Same] Offset=0x{0}, Length=0x{1}";
		return MessageFormat.format(msg,
			Long.toHexString(offset),
			Long.toHexString(length));
	}
}
