package com.ixdaria.encryptedio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A file read straight into direct buffers, in whole aligned units, bypassing a copy through the
 * heap.
 */
public class DeltaFileUtil extends FileInputStream
{
	public DeltaFileUtil(File file) throws FileNotFoundException
	{
		super(file);
	}

	/**
	 * Opens the file for reading: as a DeltaFileUtil, whose direct reads bypass the heap, when
	 * direct is true, else buffered.
	 */
	public static java.io.InputStream openInputStream(String path, boolean direct) throws IOException
	{
		File file = new File(path);
		return direct ? new DeltaFileUtil(file) : new java.io.BufferedInputStream(new FileInputStream(file), 65536);
	}

	/**
	 * The unit the buffers of readDirect start at a multiple of.
	 */
	public int getAlignment()
	{
		return 4096;
	}

	/**
	 * Reads up to len bytes into buffer from its position offset on.
	 * @return the number of bytes read, -1 at the end of the file
	 */
	public int readDirect(ByteBuffer buffer, int offset, int len) throws IOException
	{
		buffer.clear();
		buffer.position(offset);
		buffer.limit(offset + len);
		int total = 0;
		while (buffer.hasRemaining())
		{
			int n = getChannel().read(buffer);
			if (n == -1)
			{
				break;
			}
			total += n;
		}
		return (total == 0 && len > 0) ? -1 : total;
	}
}
