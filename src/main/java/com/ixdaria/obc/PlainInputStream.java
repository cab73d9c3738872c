package com.ixdaria.obc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a source unencrypted and uncompressed. Unless skipThrottle is set, the reads keep to the
 * rate of the shared read throttle (FileInput.readThrottle).
 */
public class PlainInputStream extends PassthroughStream
{
	public PlainInputStream(InputStream input, long totalSize, boolean skipThrottle)
	{
		super(skipThrottle ? input : new FilterInputStream(input)
		{
			public int read(byte[] buf, int off, int len) throws IOException
			{
				int read = super.read(buf, off, len);
				if (read > 0)
					FileInput.readThrottle.setLimit(read);
				return read;
			}
		}, totalSize);
	}
}
