/*
 * Wraps an HTTP response stream, counts the bytes read through it, and on close closes the wrapped
 * stream and then disconnects the HttpURLConnection. The running count is reported in the debug
 * log written on close.
 */
package com.ixdaria.vmhost;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.LogHelper;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import com.ixdaria.backup.DebugFlags;

public class DisconnectOnCloseStream extends FilterInputStream
{
	private HttpURLConnection connection;
	private BackupSetEvent event;
	/**
	 * Bytes returned so far: read() adds one for each byte, read(byte[], int, int) adds each
	 * positive count, and EOF (-1) or 0 adds nothing.
	 */
	long lTotalRead = 0;

	public DisconnectOnCloseStream(HttpURLConnection connection, InputStream in, BackupSetEvent event)
	{
		super(in);

		this.connection = connection;		
		this.event = event;

		if (DebugFlags.debugEventMode && event != null)
			event.fireLogInfoEvent("[VMHostServer2.DisconnectOnClose] URL='" + connection.getURL() + "'");
	}

	@Override
	public void close() throws IOException
	{
		if (DebugFlags.debugMode || DebugFlags.debugEventMode)
		{
			String sLogMsg = "[VMHostServer2.DisconnectOnClose.close] URL='" + connection.getURL() + "'; " +
			                 "lTotalRead=" + lTotalRead;
			if (DebugFlags.debugMode)
				System.out.println(LogHelper.getLinePrefix() + sLogMsg);
			else
			if (event != null)
				event.fireLogInfoEvent(sLogMsg);
		}

		// The stream is closed first; if that throws, disconnect is not reached.
		super.close();
		connection.disconnect();
	}

	@Override
	public int read() throws IOException	// Read an 8-bit byte as an int, -1 means EOF
	{
		int iBytes = super.read();
		if (iBytes >= 0)
			lTotalRead++;
		return iBytes;
	}

	@Override
	public int read(byte b[]) throws IOException
	{
		// FilterInputStream.read(byte[]) calls read(b, 0, b.length), which dispatches to the
		// override below, so counting here as well would count twice.
		return super.read(b);	// counted by read(byte[], int, int)
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int iBytes = super.read(b, off, len);
		return countBytes(iBytes);
	}

	/**
	 * Only positive counts are added, so -1 at EOF leaves the total as it was: 512 then -1 leaves
	 * 512.
	 */
	protected int countBytes(int iBytes)
	{
		if (iBytes > 0)
			lTotalRead += iBytes;

		return iBytes;
	}
}
