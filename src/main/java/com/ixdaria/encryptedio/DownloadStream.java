package com.ixdaria.encryptedio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * The reply stream of a file download. After begin (called once the status bytes are read) it
 * counts the bytes read, as getPosition, and their CRC32, as getChecksum.
 */
public class DownloadStream extends FilterInputStream
{
	private CRC32 crc = null;
	private long position = 0L;

	public DownloadStream(InputStream in)
	{
		super(in);
	}

	public void begin()
	{
		crc = new CRC32();
		position = 0L;
	}

	public int read() throws IOException
	{
		int b = super.read();
		if (b >= 0 && crc != null)
		{
			crc.update(b);
			position++;
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		int n = super.read(b, off, len);
		if (n > 0 && crc != null)
		{
			crc.update(b, off, n);
			position += n;
		}
		return n;
	}

	public long getPosition()
	{
		return position;
	}

	public long getChecksum()
	{
		return crc == null ? 0L : crc.getValue();
	}
}
