package com.ixdaria.encryptedio;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * New bytes of the file, at the given offset of the new file.
 */
public class AppendCommand extends DeltaCommand
{
	private final long offset;

	private final byte[] data;

	public AppendCommand(long offset, int length, byte[] buffer, int off, int len)
	{
		this.offset = offset;
		data = new byte[len];
		System.arraycopy(buffer, off, data, 0, len);
	}

	public int getLength()
	{
		return 13 + data.length;
	}

	public void writeTo(DataOutputStream out) throws IOException
	{
		out.writeByte('A');
		out.writeLong(offset);
		out.writeInt(data.length);
		out.write(data);
	}
}
