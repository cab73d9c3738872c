package com.ixdaria.vmbackup;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * A file read from the VM host over HTTP. It tells the listener how many bytes each read gave and
 * closes the connection when closed.
 */
public class HttpFileInputStream extends FilterInputStream
{
	public interface ReadListener
	{
		void bytesRead(long count);
	}

	private final HttpURLConnection connection;

	private final ReadListener listener;

	public HttpFileInputStream(HttpURLConnection connection, InputStream in, ReadListener listener)
	{
		super(in);
		this.connection = connection;
		this.listener = listener;
	}

	public int read() throws IOException
	{
		int b = super.read();
		if (b != -1 && listener != null)
		{
			listener.bytesRead(1);
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		int count = super.read(b, off, len);
		if (count > 0 && listener != null)
		{
			listener.bytesRead(count);
		}
		return count;
	}

	public void close() throws IOException
	{
		try
		{
			super.close();
		}
		finally
		{
			connection.disconnect();
		}
	}
}
