package com.ixdaria.encryptedio;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the data of a BlockRandomAccessFile from its start, one block at most per read.
 */
public class SeekableInputStream extends InputStream
{
	private final BlockRandomAccessFile file;

	private long position = 0;

	public SeekableInputStream(BlockRandomAccessFile file)
	{
		this.file = file;
	}

	public int read() throws IOException
	{
		byte[] one = new byte[1];
		return read(one, 0, 1) == -1 ? -1 : (one[0] & 0xff);
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
		{
			return 0;
		}
		if (position >= file.length())
		{
			return -1;
		}
		// readAt gives no more than the rest of the block of the position.
		long blockEnd = (position & file.getBlockMask()) + file.blockSize;
		int n = (int) Math.min(len, blockEnd - position);
		byte[] buf = off == 0 ? b : new byte[n];
		int read = file.readAt(position, buf, 0, n);
		if (read <= 0)
		{
			return -1;
		}
		if (buf != b)
		{
			System.arraycopy(buf, 0, b, off, read);
		}
		position += read;
		return read;
	}

	public long skip(long n)
	{
		long skipped = Math.max(0, Math.min(n, file.length() - position));
		position += skipped;
		return skipped;
	}

	public void seek(long pos)
	{
		position = pos;
	}

	public void close() throws IOException
	{
		file.close();
	}
}
