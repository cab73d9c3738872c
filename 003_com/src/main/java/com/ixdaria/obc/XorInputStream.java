/*
 * Input filter that XORs each byte read with a one-byte key, which increases by one after every
 * byte and wraps around.
 */
package com.ixdaria.obc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class XorInputStream extends FilterInputStream
{
	private byte xorKey = (byte)0xAA;

	// constructor
	public XorInputStream(InputStream inFile)
	{
		super(inFile);
	}
	
	public final int read() throws java.io.IOException
	{
		byte[] b = new byte[1];
		if (this.read(b, 0, 1) == -1)
			return -1;
		return (int) (b[0] & 0xFF);
	}

	public final int read(byte[] buf) throws IOException
	{
		return read(buf, 0, buf.length);
	}
	
	/**
	 * At end of stream the count is -1, so nothing is decoded. The key carries over between calls,
	 * so correct decoding depends on reading the stream from its start.
	 */
	public final int read(byte[] buf, int offset, int count) throws IOException
	{
		int retval = super.read(buf, offset, count);
		decryptBuffer(buf, offset, retval);
		return retval;
	}

	private final void decryptBuffer(byte[] buf, int offset, int length)
	{
		// decrypt buf
		for (int i = offset; buf != null && i < offset + length && i < buf.length; i++)
		{
			buf[i] ^= xorKey;
			xorKey++;
		}
	}
}
