package com.ixdaria.obc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * Hands on the bytes of a source as they are read, keeping a CRC32 of them and a byte count for
 * the progress.
 */
public class PassthroughStream implements ThrottledStream
{
	private long bytesRead = 0;
	private long totalSize = 0;

	private CheckedInputStream in;

	public PassthroughStream(InputStream input, long totalSize)
	{
		this.in = new CheckedInputStream(new BufferedInputStream(input, 32768), new CRC32());
		this.totalSize = totalSize;
	}

	public int readChunk(byte[] data, int offset, int size) throws IOException
	{
		int read = in.read(data, offset, size);
		if (read != -1)
			bytesRead += read;
		return read;
	}

	public int readBuffer(byte[] data) throws IOException
	{
		return readChunk(data, 0, data.length);
	}

	/** The CRC32 of the bytes read so far, as the other streams of the package return it. */
	public long getBytesTotal()
	{
		return in.getChecksum().getValue();
	}

	public void flushStream() throws IOException
	{
		in.close();
	}

	/** A total size of zero reports complete. */
	public float getProgress()
	{
		if (totalSize == 0)
			return 1;
		return (float) bytesRead / (float) totalSize;
	}

	public long getBytesTransferred()
	{
		return bytesRead;
	}

	public long getElapsedTime()
	{
		return bytesRead;
	}
}
