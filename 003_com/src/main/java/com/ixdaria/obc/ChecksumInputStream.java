/*
 * Reads a file or stream through a 32 KB buffer, an optional cipher stream and a CRC32 checking
 * stream. It counts the bytes read so it can report progress against a total size given by the
 * caller. Callers read with readChunk or readBuffer until -1 and then call flushStream to close
 * the whole chain.
 */
package com.ixdaria.obc;

import com.ixdaria.backup.CipherEngine;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import javax.crypto.CipherInputStream;

public class ChecksumInputStream implements ThrottledStream
{
	private long bytesRead = 0;
	private long totalSize = 0;

	private CheckedInputStream in;

	public ChecksumInputStream(String filename, long totalSize, boolean skip) throws FileNotFoundException
	{
		InputStream fin = new FileInput(filename);
		// Throttling is turned on only when skip is false.
		if (!skip) ((FileInput) fin).enableThrottling();

		InputStream in = new BufferedInputStream(fin, 32768);
		this.in = new CheckedInputStream(in, new CRC32());

		this.totalSize = totalSize;
	}

	public ChecksumInputStream(InputStream input, long totalSize)
	{
		InputStream in = new BufferedInputStream(input, 32768);
		this.in = new CheckedInputStream(in, new CRC32());

		this.totalSize = totalSize;
	}

	/**
	 * Reads the input encrypted with the cipher (none where null). Unless skip is set, a FileInput
	 * input keeps to the read throttle.
	 */
	public ChecksumInputStream(InputStream input, CipherEngine cipher, long totalSize, boolean skip)
	{
		if (!skip && input instanceof FileInput) ((FileInput) input).enableThrottling();

		InputStream in = new BufferedInputStream(input, 32768);
		// The cipher sits between the buffer and the checksum, so the CRC32 covers the bytes that
		// come out of the cipher.
		if (cipher != null) in = new CipherInputStream(in, cipher.getCipher());
		this.in = new CheckedInputStream(in, new CRC32());

		this.totalSize = totalSize;
	}

	public final int readChunk(byte[] data, int offset, int size) throws IOException
	{
		int read = this.in.read(data, offset, size);

		// The -1 end marker is not added to the byte count.
		if (read != -1)
		{
			this.bytesRead += read;
		}

		return read;
	}

	public final int readBuffer(byte[] data) throws IOException
	{
		return this.readChunk(data, 0, data.length);
	}

	public final long getBytesTotal()
	{
		// Returns the CRC32 value of all bytes read so far, not a byte count.
		return this.in.getChecksum().getValue();
	}

	public final void flushStream() throws IOException
	{
		this.in.close();
	}

	public final float getProgress()
	{
		// A total of zero reports complete instead of dividing by zero. Otherwise, for example,
		// 512 bytes read of 2048 gives 0.25.
		if (this.totalSize == 0)
		{
			return 1;
		}

		return (float) this.bytesRead / (float) this.totalSize;
	}

	public final long getBytesTransferred()
	{
		return this.bytesRead;
	}

	public final long getElapsedTime()
	{
		// Returns the same byte count as getBytesTransferred.
		return this.bytesRead;
	}
}
