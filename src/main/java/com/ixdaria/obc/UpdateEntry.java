/*
 * A log entry whose body is one position, written after the LogEntry fields. Replay seeks the
 * named file's stream, which is opened with stream type 1.
 */
package com.ixdaria.obc;

import java.io.EOFException;
import java.io.IOException;

/**
 * Log entry of type 5 that, when replayed, moves the named file's random access stream to a
 * position.
 */
class UpdateEntry extends LogEntry
{
	long position;

	public UpdateEntry(long sequence, long timestamp, String target)
	{
		this(sequence, timestamp, target, 0L);
	}

	public UpdateEntry(long sequence, long timestamp, String target, long position)
	{
		super(sequence, timestamp, target);
		this.position = position;
	}

	final int getSerializedSize()
	{
		// The base size plus the 8 bytes of the long that write adds.
		return super.getSerializedSize() + 8;
	}

	final byte getEntryType()
	{
		return 5;
	}

	final Object transform(Object context)
	{
		String fileName = logFile == null ? getName() : logFile.translatePath(getName());
		RedoManager.log("Seeking file '" + fileName + "' to " + position);
		// Without a log file the entry is only logged; no stream is opened or moved.
		if (logFile != null)
		{
			RandomAccessStore aFile = (RandomAccessStore) logFile.openStream(fileName, (byte) 1).getStream();
			aFile.seek(position);
		}
		return null;
	}

	final void write(RandomAccessStore os) throws IOException
	{
		super.write(os);
		// The body is the position alone, which readBody reads back as a single long.
		os.writeLong(position);
	}

	protected final void readBody(RandomAccessStore is) throws EOFException
	{
		position = is.readLong();
	}
}
