package com.ixdaria.obc;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Log entry of type 1 that, when replayed, writes a byte slice to the named file through the
 * stream of the recorded type (0 output stream, 1 random access file at its current position,
 * 2 output stream in append mode).
 */
class StartEntry extends LogEntry
{
	byte[] data;
	int offset;
	int length;
	byte streamType;

	public StartEntry(long sequence, long timestamp, String target)
	{
		this(sequence, timestamp, target, new byte[0], 0, 0, (byte) 0);
	}

	public StartEntry(long sequence, long timestamp, String target, byte[] data, int offset,
		int length, byte streamType)
	{
		super(sequence, timestamp, target);
		this.data = data;
		this.offset = offset;
		this.length = length;
		this.streamType = streamType;
	}

	final int getSerializedSize()
	{
		return super.getSerializedSize() + 1 + 4 + 4 + length;
	}

	final byte getEntryType()
	{
		return 1;
	}

	final Object transform(Object context)
	{
		String fileName = logFile == null ? getName() : logFile.translatePath(getName());
		RedoManager.log("Writing Bytes to file '" + fileName + "', stream type = " + streamType
			+ ", offset = " + offset + ", length = " + length);
		Object stream = logFile.openStream(fileName, streamType).getStream();
		try
		{
			if (stream instanceof RandomAccessStore)
			{
				((RandomAccessStore) stream).write(data, offset, length);
			}
			else
			{
				((OutputStream) stream).write(data, offset, length);
			}
		}
		catch (IOException e)
		{
			// Rethrown unchanged, without being declared, as the other entries do.
			throw sneakyThrow(e);
		}
		return null;
	}

	final void write(RandomAccessStore os) throws IOException
	{
		super.write(os);
		os.writeByte(streamType);
		os.writeInt(offset);
		os.writeInt(length);
		// Only data[offset, offset + length) is written.
		os.write(data, offset, length);
	}

	protected final void readBody(RandomAccessStore is) throws EOFException
	{
		// The bytes go back to data[offset, offset + length), where write took them from.
		streamType = is.readByte();
		offset = is.readInt();
		length = is.readInt();
		data = new byte[offset + length];
		is.readFully(data, offset, length);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T
	{
		throw (T) throwable;
	}
}
