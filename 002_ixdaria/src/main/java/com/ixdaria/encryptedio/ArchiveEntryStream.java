package com.ixdaria.encryptedio;

import java.io.IOException;
import java.io.InputStream;

public class ArchiveEntryStream extends InputStream
{
	InputStream stream;
	BackupSetIndex archive;

	/**
	 * The index is frozen before the stream is opened. On failure the exception is only printed
	 * and stream stays null, so reads return -1 as if at end of stream.
	 */
	public ArchiveEntryStream(BackupSetIndex aArchive, String aPath, boolean decryptData)
	{
		try
		{
			archive = aArchive;
			aArchive.freezeCurrentIndex();
			stream = aArchive.getFreezedInputStream(aPath, decryptData);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public int read() throws IOException
	{
		return (stream == null) ? -1 : stream.read();
	}

	public int read(byte[] b, int offset, int length) throws IOException
	{
		return (stream == null) ? -1 : stream.read(b, offset, length) ;
	}

	/**
	 * The index is unfrozen first; the stream is still closed if that throws.
	 */
	public void close() throws IOException
	{
		try
		{
			archive.unfreezeCurrentIndex();
		}
		finally
		{
			if (stream != null)
			{
				stream.close();
			}
		}
	}
}
