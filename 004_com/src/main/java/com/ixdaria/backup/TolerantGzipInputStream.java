package com.ixdaria.backup;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * A GZIPInputStream that reads up to a damaged trailer instead of failing there.
 */
public class TolerantGzipInputStream extends GZIPInputStream
{
	public TolerantGzipInputStream(InputStream input) throws IOException
	{
		super(input);
	}

	public final int read(byte[] buf, int offset, int length) throws IOException
	{
		try
		{
			return super.read(buf, offset, length);
		} catch (IOException ioe)
		{
			// The match is on this exact message text; any other IOException is still thrown.
			if ("Corrupt GZIP trailer".equals(ioe.getMessage()))
			{
				// Treat a bad trailer as the end of the stream.
				return -1;
			} else
			{
				// Not the trailer, rethrow the IOException.
				throw ioe;
			}
		}
	}
}
