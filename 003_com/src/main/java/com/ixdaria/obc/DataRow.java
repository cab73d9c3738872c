package com.ixdaria.obc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * Abstract base class for a row in an AFTDataFile.
 */

public abstract class DataRow implements Chainable, Serializable, AftDebugFlags
{
	// Offset in file where the row is located.
	//
	private long offset;

	// Flags indicating row status.
	//
	private byte flags;

	/**
	 * This method should be implemented by extending classes to write the subclass specific
	 * fields to the output stream. It is invoked by writeRow after the start of row marker
	 * and the flags have been written.
	 *
	 * @param a_target
	 * @throws IOException Passed on to the caller of writeRow.
	 */
	protected abstract void writeBody(DataOutput a_target) throws IOException;

	/**
	 * This method should be implemented by extending classes to read the subclass specific
	 * fields from the input stream. It is invoked by readRow after the start of row marker
	 * and the flags have been read.
	 *
	 * @param a_source
	 * @throws IOException Passed on to the caller of readRow.
	 */
	protected abstract void readBody(DataInput a_source) throws IOException;

	/**
	 * Default constructor creates a row without an offset and with no flags set.
	 */

	public DataRow()
	{
		// -1 marks an offset not yet assigned. writeRow and readRow reject it until setOffset
		// supplies a non-negative value.
		this(-1L, (byte) 0x00);
	}

	/**
	 * Instantiate a row specifying its offset in the file.
	 *
	 * @param a_row   The offset of this row in the file.
	 * @param a_flags The status flags of the row.
	 */
	public DataRow(long a_row, byte a_flags)
	{
		offset = a_row;
		flags = a_flags;
	}

	/**
	 * Set the offset of this Row in its Store.
	 *
	 * @param a_lOffset The offset.
	 */
	public final void setOffset(long a_lOffset)
	{
		offset = a_lOffset;
	}

	/**
	 * Return the offset of this Row in its Store.
	 *
	 * @return The offset in the Row.
	 */
	public final long getOffset()
	{
		return offset;
	}

	/**
	 * Returns true if this row is marked for deletion; otherwise false.
	 *
	 * @return boolean True if marked for deletion.
	 */
	public final boolean isMarked()
	{
		// Bit 0 of flags is the deletion mark. The other bits are written and read back as they
		// stand.
		return ((flags & 1) != 0);
	}

	/**
	 * This method marks this row as deleted and writes
	 * it to the output stream. It is just a shortcut method
	 * that sets the flag then invokes writeRow.
	 *
	 * @param a_target The DataOutput where the row is to be inserted.
	 * @throws IOException Reporting a communications error.
	 */

	public final void markAndWrite(DataOutput a_target) throws IOException
	{
		// The mark is set on this object before writing, so it stays set even if writeRow throws.
		flags |= 1;
		writeRow(a_target);
	}

	/**
	 * Write the data row to the designated output sink. This method is synchronized to ensure
	 * that output is packaged into a contiguous section of the output.
	 *
	 * @param a_sink Output sink, cannot be null.
	 * @throws IOException Report of communications errors.
	 */
	public final synchronized void writeRow(DataOutput a_sink) throws IOException
	{
		// Detect illegal offset. This method will not accept a negative
		// offset.
		//
		if (offset < 0)
			throw new IOException(new StringBuffer().append("[AFTDataFile.Row.write] Seeking Negative Offset.  Offset=0x").append(Long.toHexString(offset)).toString());

		// Seek to the indicated file offset and write the start of row
		// marker and the flags.
		//
		RandomAccessStore raf = (RandomAccessStore) a_sink;
		// a_sink must really be a RandomAccessStore. The layout at offset is marker byte
		// 85, then the flags byte, the body and the sentinel byte -86 (0xAA). A row therefore
		// takes its body plus 3 bytes.
		raf.seek(offset);
		raf.writeByte(85);
		raf.writeByte(flags);

		// Write the row.
		//
		writeBody(a_sink);

		// Write the (integrity check) end of row sentinel.
		//
		raf.writeByte(-86);
	}

	/**
	 * Reads the entire row from the input stream and checks its start and end markers.
	 *
	 * @param a_stream Input stream.
	 * @throws IOException Reporting communications error or a missing marker.
	 */

	public final synchronized void readRow(DataInput a_stream) throws IOException
	{
		// Detect illegal offset. This method will not accept a negative
		// offset.
		//
		if (offset < 0)
			throw new IOException(new StringBuffer().append("[AFTDataFile.Row.read] Seeking Negative Offset.  Offset=0x").append(Long.toHexString(offset)).toString());

		// Seek to the indicated file offset and read the first byte
		// of the row.
		//
		RandomAccessStore raf = (RandomAccessStore) a_stream;
		raf.seek(offset);
		if (85 != raf.readByte())
		{
			// The file pointer has already moved past the byte just read, so 1 is subtracted to
			// report that byte's own offset.
			StringBuffer detail = new StringBuffer().append("[AFTDataFile.Row.read] START_OF_ROW not found. Offset=0x").append(Long.toHexString(raf.getFilePointer() - 1L));
			throw new IOException(detail.toString());
		}
		// The in-memory flags are replaced by the stored value.
		flags = raf.readByte();

		// Read subclass specific data. This will return before
		// it reaches the sentinel byte.
		//
		readBody(a_stream);

		// Verify that the read method terminated at the end of the
		// row.
		//
		if (-86 != raf.readByte())
		{
			// This offset is the byte found where the sentinel should be, which shows where
			// readBody stopped.
			StringBuffer detail = new StringBuffer().append("[AFTDataFile.Row.read] END_OF_ROW not found. Offset=0x").append(Long.toHexString(raf.getFilePointer() - 1L));
			throw new IOException(detail.toString());
		}

		return;
	}

	/**
	 * DataRows are equal if the other object is a DataRow with the same offset.
	 *
	 * @param a_Object The object to be compared.
	 * @return boolean True if the objects are equal.
	 */

	public boolean equals(Object a_Object)
	{
		// Check if target is derived from DataRow and equals its offset.
		if (!(a_Object instanceof DataRow))
			return false;
		// Equality rests on offset alone. Two rows of different subclasses at the same offset are
		// equal, and so are all rows still at -1.
		return offset == ((DataRow) a_Object).offset;
	}

	/**
	 * Hash code consistent with equals, derived from the offset alone.
	 *
	 * @return int The hash code of the offset.
	 */

	public int hashCode()
	{
		return (int) (offset ^ (offset >>> 32));
	}
}
