package com.ixdaria.backup;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

/**
 * Read stream that hands back the gzip form of the wrapped stream: each read pulls plain bytes
 * from "in" and returns what the compressor has produced so far, header and trailer included.
 */
public class GZipReadStream extends FilterInputStream
{
	private CRC32 crc = new CRC32();

	private ByteArrayOutputStream pending = new ByteArrayOutputStream(8192);

	private GZIPOutputStream gzip = null;

	private byte[] output = new byte[0];

	private int outputPos = 0;

	private boolean finished = false;

	/**
	 * The number of plain bytes read from "in" so far.
	 */
	protected long totalBytesRead = 0;

	public GZipReadStream(InputStream in)
	{
		super(in);
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		if (gzip == null) gzip = new GZIPOutputStream(pending, 8192);
		byte[] temp = new byte[8192];
		// Pushes input until the compressor yields output or the input ends.
		while (outputPos == output.length && !finished)
		{
			int iRead = in.read(temp);
			if (iRead == -1)
			{
				gzip.finish();
				gzip.close();
				finished = true;
			}
			else
			{
				totalBytesRead += iRead;
				crc.update(temp, 0, iRead);
				gzip.write(temp, 0, iRead);
			}
			output = pending.toByteArray();
			outputPos = 0;
			pending.reset();
		}
		if (outputPos == output.length) return -1;
		int n = Math.min(len, output.length - outputPos);
		System.arraycopy(output, outputPos, b, off, n);
		outputPos += n;
		return n;
	}

	public int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	public int read() throws IOException
	{
		byte[] b = new byte[1];
		return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
	}

	public int available() throws IOException
	{
		return output.length - outputPos;
	}

	public long skip(long n) throws IOException
	{
		byte[] b = new byte[8192];
		long skipped = 0;
		int iRead;
		while (skipped < n && (iRead = read(b, 0, (int) Math.min(b.length, n - skipped))) != -1)
			skipped += iRead;
		return skipped;
	}

	public boolean markSupported()
	{
		return false;
	}

	/**
	 * The CRC32 of the plain bytes read from "in" so far.
	 */
	public CRC32 getCRC32()
	{
		return crc;
	}
}
