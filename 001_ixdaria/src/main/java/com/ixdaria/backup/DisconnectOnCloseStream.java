/*
 * Wraps an HTTP response stream so that closing it also disconnects the underlying connection. It
 * counts the bytes read so the total can be logged on close. Each read override passes its result
 * through addBytesRead, and close logs, closes the wrapped stream, then disconnects.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class DisconnectOnCloseStream extends FilterInputStream
{
	private HttpURLConnection	connection	= null;
	private BackupSetEvent		event		= null;
	private long				totalRead	= 0;

	public DisconnectOnCloseStream(HttpURLConnection connection, InputStream is, BackupSetEvent bse)
	{
		super(is);
		this.connection	= connection;

		this.event		= bse;
		if(DebugFlags.traceEnabled && bse != null)
		{
			bse.fireLogInfoEvent("[VMHostServer2.DisconnectOnCloseIS] URL='" + connection.getURL() + "'");
		}
	}

	@Override
	public void close() throws IOException
	{
		if(DebugFlags.debugEnabled || DebugFlags.traceEnabled)
		{
			String	sMsg	= "[VMHostServer2.DisconnectOnCloseIS.close] URL='" + connection.getURL() + "'; lTotalRead=" + totalRead;

			if(DebugFlags.debugEnabled)
			{
				System.out.println(com.ixdaria.afc.util.LogUtil.getPrefix() + sMsg);
			}
			else if(event != null)
			{
				event.fireLogInfoEvent(sMsg);
			}
		}

		// The wrapped stream is closed before disconnect, so the connection is released only after
		// its input is done. If super.close throws, disconnect is not reached.
		super.close();

		connection.disconnect();
	}

	@Override
	public int read() throws IOException
	{
		int	read	= super.read();
		if(read != -1)
			addBytesRead(1);
		return read;
	}

	@Override
	public int read(byte[] b) throws IOException
	{
		return addBytesRead(super.read(b));
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		return addBytesRead(super.read(b, off, len));
	}

	protected int addBytesRead(int iRead)
	{
		// Only positive counts are added, so -1 (end of stream) and 0 leave totalRead unchanged.
		// The argument is returned as is.
		if(iRead > 0)
			totalRead	+= iRead;
		return iRead;
	}
}
