/*
 * A redo-log entry of type 6 that records writing a byte range into a target file at a given
 * position. write serializes the position, offset, length and bytes after the base LogEntry
 * fields, and readBody reads them back in that order. transform replays the entry by opening the
 * file through the redo manager, seeking and writing. After reading, readBody also builds a
 * separate seek record and write record for the same data.
 */
package com.ixdaria.obc;

import java.io.EOFException;
import java.io.IOException;

class SeekWriteRecord extends LogEntry
{
	byte[] data;
	int offset;
	int length;
	long position;
	UpdateEntry seekRecord;
	StartEntry writeRecord;

	public SeekWriteRecord(long sequence, long timestamp, String target)
	{
		// The short form has position 0 and empty data, so it writes nothing until readBody fills
		// it in.
		this(sequence, timestamp, target, 0, new byte[0], 0, 0);
	}

	public SeekWriteRecord(long sequence, long timestamp, String target, long position,
		byte[] data, int offset, int length)
	{
		super(sequence, timestamp, target);
		this.position = position;
		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	final int getSerializedSize()
	{
		// For example, with 10 bytes of data the size is the base size plus 8 + 4 + 10 + 4 + 4,
		// which is 30.
		return super.getSerializedSize() + 8 + 4 + data.length + 4 + 4;
	}

	final byte getEntryType()
	{
		return 6;
	}

	final Object transform(Object context)
	{
		RedoManager lf = logFile;
		lf.log("seq = " + getTransactionId() + ", Seek and Writing " + "Bytes to file '"
			+ getName() + "', pos = " + position + ", offset = " + offset + ", length = "
			+ length);

		String fileName = getName();
		// The stored name is mapped through the redo manager before the stream is opened.
		if (logFile != null)
			fileName = logFile.translatePath(fileName);
		// The opened stream must be a RandomAccessStore, since the write needs a seek first.
		RandomAccessStore aFile = (RandomAccessStore) logFile.openStream(
			fileName, (byte) 1).getStream();
		// Seeking first makes the bytes land at the recorded position rather than at the stream's
		// current location.
		aFile.seek(position);
		aFile.write(data, offset, length);
		return null;
	}

	public final void write(RandomAccessStore os) throws IOException
	{
		super.write(os);
		os.writeLong(position);
		os.writeInt(offset);
		os.writeInt(length);
		// Only data[offset, offset+length) is written, after the three header values, so readBody
		// reads back exactly length bytes.
		os.write(data, offset, length);
	}

	protected final void readBody(RandomAccessStore is) throws EOFException
	{
		position = is.readLong();
		offset = is.readInt();
		length = is.readInt();
		data = new byte[length];
		is.readFully(data);
		// The derived seek and write records carry the same transaction id, timestamp and file
		// name as this entry.
		seekRecord = new UpdateEntry(getTransactionId(), getTimestamp(), getName(), position);
		writeRecord = new StartEntry(getTransactionId(), getTimestamp(), getName(), data, offset,
			length, (byte) 1);
	}
}
