package com.ixdaria.obc.core;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil
{
	/**
	 * Copies the rest of the stream into the file, replacing it. The stream is left open.
	 */
	public static void copyToFile(InputStream in, String path) throws IOException
	{
		OutputStream out = new FileOutputStream(path);
		try
		{
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
			{
				out.write(buf, 0, n);
			}
		}
		finally
		{
			out.close();
		}
	}
}
