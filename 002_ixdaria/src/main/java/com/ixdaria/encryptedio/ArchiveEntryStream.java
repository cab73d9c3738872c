package com.ixdaria.encryptedio;

import java.io.IOException;
import java.io.InputStream;

public class ArchiveEntryStream extends InputStream
{
	InputStream stream;
	BackupSetIndex archive;
	IOException openError;

	/**
	 * The index is frozen before the stream is opened. On failure the exception is printed and kept,
	 * stream stays null, and reads throw the kept exception.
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
			openError = new IOException("Could not open entry: " + aPath, e);
		}
	}

	public int read() throws IOException
	{
		return (stream == null) ? failedRead() : stream.read();
	}

	private int failedRead() throws IOException
	{
		if (openError != null)
		{
			throw openError;
		}
		return -1;
	}

	public int read(byte[] b, int offset, int length) throws IOException
	{
		return (stream == null) ? failedRead() : stream.read(b, offset, length) ;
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
