package com.ixdaria.encryptedio;

import java.io.IOException;

/**
 * A stream of upload data that counts the bytes read through it.
 */
public interface ByteCounter
{
	public int read(byte[] b, int off, int len) throws IOException;

	public int read(byte[] b) throws IOException;

	public void close() throws IOException;
}
