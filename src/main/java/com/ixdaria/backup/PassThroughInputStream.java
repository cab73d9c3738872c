package com.ixdaria.backup;

import java.io.BufferedOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies every byte read from the wrapped stream to an output stream, buffered by the socket
 * buffer size; close flushes the copy and closes only the wrapped stream.
 */
public class PassThroughInputStream extends FilterInputStream
{
	private OutputStream out;

	public PassThroughInputStream(InputStream in, OutputStream out, int bufferSize)
	{
		super(in);
		this.out = new BufferedOutputStream(out, bufferSize);
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		int iRead = in.read(b, off, len);
		if (iRead > 0) out.write(b, off, iRead);
		return iRead;
	}

	public int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	public int read() throws IOException
	{
		int c = in.read();
		if (c != -1) out.write(c);
		return c;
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

	public void close() throws IOException
	{
		out.flush();
		in.close();
	}
}
