package com.ixdaria.backup;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a tar: each entry is a 512-byte header and its content padded to 512 bytes; close ends the
 * archive with two zero blocks and pads it to a whole 10240-byte record.
 */
public class TarWriter
	extends FilterOutputStream
{
	private static final int BLOCK_SIZE = 512;

	private static final int RECORD_SIZE = 10240;

	/**
	 * Kept for the callers that set it; a tar is not compressed.
	 */
	private int level;

	private long entryBytes = 0;

	private long totalBytes = 0;

	public TarWriter(OutputStream out)
	{
		super(out);
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public void putNextEntry(ArchiveFileEntry entry) throws IOException
	{
		byte[] header = new byte[BLOCK_SIZE];
		entry.writeHeader(header);
		writeBytes(header, 0, header.length);
		entryBytes = 0;
	}

	public void write(int b) throws IOException
	{
		write(new byte[] { (byte) b }, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		writeBytes(b, off, len);
		entryBytes += len;
	}

	/**
	 * Pads the content of the entry to a whole block.
	 */
	public void closeEntry() throws IOException
	{
		int rem = (int) (entryBytes % BLOCK_SIZE);
		if (rem != 0)
		{
			writeBytes(new byte[BLOCK_SIZE - rem], 0, BLOCK_SIZE - rem);
		}
		entryBytes = 0;
	}

	public void close() throws IOException
	{
		writeBytes(new byte[2 * BLOCK_SIZE], 0, 2 * BLOCK_SIZE);
		int rem = (int) (totalBytes % RECORD_SIZE);
		if (rem != 0)
		{
			writeBytes(new byte[RECORD_SIZE - rem], 0, RECORD_SIZE - rem);
		}
		super.close();
	}

	private void writeBytes(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
		totalBytes += len;
	}
}
