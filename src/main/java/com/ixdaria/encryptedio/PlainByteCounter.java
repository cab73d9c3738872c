package com.ixdaria.encryptedio;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * A file's data as it is, counting the bytes read and their CRC32 checksum.
 */
public class PlainByteCounter implements ByteCounter
{
	private final InputStream in;

	private final long length;

	private final CRC32 crc = new CRC32();

	private long position = 0;

	private final long startTime = System.currentTimeMillis();

	/**
	 * @param unbuffered whether the file is read without a buffer of this stream's own; reads go
	 *        to the file either way
	 */
	public PlainByteCounter(String path, long length, boolean unbuffered) throws IOException
	{
		this.in = new FileInputStream(path);
		this.length = length;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		int n = in.read(b, off, len);
		if (n > 0)
		{
			crc.update(b, off, n);
			position += n;
		}
		return n;
	}

	public int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	public void close() throws IOException
	{
		in.close();
	}

	public long getChecksum()
	{
		return crc.getValue();
	}

	public int getProgress()
	{
		return length <= 0 ? 100 : (int) (position * 100 / length);
	}

	public long getPosition()
	{
		return position;
	}

	public long getBytesRead()
	{
		return position;
	}

	public long getElapsed()
	{
		return System.currentTimeMillis() - startTime;
	}
}
