package com.ixdaria.backup;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads a source through a buffer of the given size and writes every byte read to a second
 * output as well.
 */
public class CopyingInputStream extends FilterInputStream
{
	private OutputStream copy;

	public CopyingInputStream(InputStream in, OutputStream copy, int bufferSize)
	{
		super(new BufferedInputStream(in, bufferSize));
		this.copy = copy;
	}

	public int read() throws IOException
	{
		int b = super.read();
		if (b != -1)
			copy.write(b);
		return b;
	}

	public int read(byte[] buf, int off, int len) throws IOException
	{
		int read = super.read(buf, off, len);
		if (read > 0)
			copy.write(buf, off, read);
		return read;
	}
}
