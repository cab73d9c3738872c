package com.ixdaria.encryptedio;

import java.io.InputStream;

/**
 * A pseudo inner class for the NixFileHandle
 */
public class NixFileHandle
{
	/**
	 * Only one of fd or stream is set; the other keeps its default of 0 or null.
	 */
	public long fd = 0;
	public InputStream stream = null;

	public NixFileHandle(long fd)
	{
		this.fd = fd;
	}

	public NixFileHandle(InputStream stream)
	{
		this.stream = stream;
	}
}
