package com.ixdaria.backup;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * One entry of a redo log (LogFile): a start-of-row byte, the type code, the timestamp, the
 * sequence number and the path, then the body of the entry type. RedoManager.redo reads the
 * entries back with parse and replays each through transform.
 */
abstract class LogEntry
{
	static final byte START_OF_ROW = 85;

	protected RedoManager parent = null;

	private long timestamp;

	private long sequence;

	private String path;

	LogEntry(long timestamp, long sequence, String path)
	{
		this.timestamp = timestamp;
		this.sequence = sequence;
		this.path = path;
	}

	abstract byte getTypeCode();

	abstract Object transform(Object object);

	protected abstract void readBody(BlockRandomAccessFile in) throws EOFException;

	final String getPath()
	{
		return path;
	}

	final long getTimestamp()
	{
		return timestamp;
	}

	final long getSequence()
	{
		return sequence;
	}

	final void setWriter(RedoManager redoManager)
	{
		this.parent = redoManager;
	}

	/**
	 * The bytes writeEntry writes: 2 for the start-of-row and type bytes, 16 for the two longs and
	 * the path as writeUTF writes it.
	 */
	int getSerializedLength()
	{
		try
		{
			return 20 + path.getBytes("UTF8").length;
		}
		catch (UnsupportedEncodingException e)
		{
			return 20 + path.getBytes().length;
		}
	}

	void writeEntry(BlockRandomAccessFile out) throws IOException
	{
		out.writeByte(START_OF_ROW);
		out.writeByte(getTypeCode());
		out.writeLong(timestamp);
		out.writeLong(sequence);
		out.writeUTF(path);
	}

	/**
	 * Reads the entry at the file pointer, or null at a -1 byte. The end of the file gives
	 * EOFException.
	 */
	static final LogEntry parse(String logPath, BlockRandomAccessFile in) throws EOFException, IndexWriteException
	{
		long offset = in.getFilePointer();
		byte startOfRow = in.readByte();
		if (startOfRow == -1)
			return null;
		if (startOfRow != START_OF_ROW)
			throw new IndexWriteException("[LogEntry.parse] START_OF_ROW not found. Path='" + logPath + "' Offset=0x" + Long.toHexString(offset));
		byte type = in.readByte();
		long timestamp = in.readLong();
		long sequence = in.readLong();
		String path = in.readUTF();

		LogEntry entry;
		if (type == 1)
			entry = new WriteBytesEntry(timestamp, sequence, path);
		else if (type == 2)
			entry = new FileDeleteUnit(timestamp, sequence, path);
		else if (type == 25)
			entry = new CreateDirectoryUnit(timestamp, sequence, path);
		else
			throw new IndexWriteException("[LogEntry.parse] Unknown entry type " + type + ". Path='" + logPath + "' Offset=0x" + Long.toHexString(offset));
		entry.readBody(in);
		return entry;
	}
}
