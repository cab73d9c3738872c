package com.ixdaria.obc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.MessageFormat;

/**
 * This delta unit takes a range of the previous version of the file: length bytes from the
 * source offset.
 */
public class DeltaUseUnit extends DeltaUnit
{
	private long sourceOffset;

	private long length;

	public DeltaUseUnit()
	{}

	public DeltaUseUnit(long sourceOffset, long length)
	{
		this.sourceOffset = sourceOffset;
		this.length = length;
	}

	@Override
	public int getType()
	{
		return DeltaUnit.USE;
	}

	@Override
	public final long getLength()
	{
		return length;
	}

	public long getSourceOffset()
	{
		return sourceOffset;
	}

	@Override
	public void write(DataOutput out) throws IOException
	{
		// Layout: type byte, source offset, length.
		out.writeByte(DeltaUnit.USE);
		out.writeLong(sourceOffset);
		out.writeLong(length);
	}

	@Override
	protected void read(DataInput in) throws IOException
	{
		sourceOffset = in.readLong();
		length = in.readLong();
	}

	@Override
	public long getSize()
	{
		return 17; // 8 bytes + 8 bytes + 1 byte
	}

	public String toString()
	{
		String msg = "[DeltaUnit.Use][Same] Offset=0x{0}, Length=0x{1}";
		return MessageFormat.format(msg, new Object[] { Long.toHexString(sourceOffset), Long.toHexString(length) });
	}
}
