package com.ixdaria.encryptedio;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The next bytes of the file are the block of the old copy at the given offset and size.
 */
public class BlockMatchCommand extends DeltaCommand
{
	private final long offset;

	private final int size;

	public BlockMatchCommand(long offset, int size)
	{
		this.offset = offset;
		this.size = size;
	}

	public int getLength()
	{
		return 13;
	}

	public void writeTo(DataOutputStream out) throws IOException
	{
		out.writeByte('M');
		out.writeLong(offset);
		out.writeInt(size);
	}
}
