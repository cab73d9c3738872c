package com.ixdaria.encryptedio;

import java.io.IOException;

/**
 * A stream of upload data that counts the bytes read through it.
 */
public interface ByteCounter
{
	public int read(byte[] b, int off, int len) throws IOException;

	public int read(byte[] b) throws IOException;

	public void close() throws IOException;

	/** The checksum of the data read out. */
	public long getChecksum();

	/** How much of the source is read, in percent. */
	public int getProgress();

	/** The bytes of the source read so far. */
	public long getPosition();

	/** The bytes read out so far. */
	public long getBytesRead();

	/** Same as getChecksum. */
	public default long getCheckSum()
	{
		return getChecksum();
	}

	/** Same as getBytesRead: the bytes written out of the stream. */
	public default long getTotal()
	{
		return getBytesRead();
	}

	/** The state a reader reports when it changes: here the progress in percent. */
	public default int getStatus()
	{
		return getProgress();
	}

	/** The milliseconds since the stream was opened. */
	public long getElapsed();
}
