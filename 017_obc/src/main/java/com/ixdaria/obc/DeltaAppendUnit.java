package com.ixdaria.obc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.MessageFormat;

/**
 * This is the unit for appending additional bytes to the merged file. . .
 * 
 */
public class DeltaAppendUnit extends DeltaUnit 
{
	/**
	 * The offset.
	 */
	private long appendOffset;

	/**
	 * The length.
	 */
	private long length;

	/**
	 * The data to append. . .
	 */
	private byte[] data;

	/**
	 * dataOffset and dataLength select the slice of data that write emits. Units built by the
	 * merge refer to part of a larger array.
	 */
	private int dataOffset;

	private int dataLength;

	/**
	 * Empty constructor, for reading the instance from file. . .
	 */
	public DeltaAppendUnit()
	{}

	/**
	 * Construct a DeltaAppendUnit with the given parameters. . .
	 * 
	 * @param offset
	 *            the long offset.
	 * @param length
	 *            the long length.
	 * @param data
	 *            the byte array of data to append to the merged file. . .
	 * @param dataOffset
	 *            the start of the data to write.
	 * @param dataLength
	 *            the number of data bytes to write.
	 */
	public DeltaAppendUnit(long offset, long length, byte[] data, int dataOffset, int dataLength)
	{
		this.appendOffset = offset;
		this.length = length;
		this.data = data;
		this.dataOffset = dataOffset;
		this.dataLength = dataLength;
	}

	/**
	 * @see com.ixdaria.obc.DeltaUnit#getType()
	 */
	@Override
	public int getType()
	{
		return DeltaUnit.APPEND;
	}

	/**
	 * @see com.ixdaria.obc.DeltaUnit#getLength()
	 */
	@Override
	public final long getLength()
	{
		return length;
	}

	/**
	 * Get the data of this APPEND unit.
	 * 
	 * @return the byte array of data.
	 */
	public byte[] getData()
	{
		return this.data;
	}

	/**
	 * @see com.ixdaria.obc.DeltaUnit#write(java.io.DataOutput)
	 */
	@Override
	public void write(DataOutput out) throws IOException
	{
		// Layout: type byte, appendOffset, length, then the data bytes. read expects the same order.
		out.writeByte(DeltaUnit.APPEND);
		out.writeLong(appendOffset);
		out.writeLong(length);
		if (data != null)
			out.write(data, dataOffset, dataLength);
	}

	/**
	 * @see com.ixdaria.obc.DeltaUnit#read(java.io.DataInput)
	 */
	@Override
	protected void read(DataInput in) throws IOException
	{
		appendOffset = in.readLong();

		length = in.readLong();
		// The length is checked before allocating, so a corrupt negative or oversized length fails
		// with IOException instead of a bad array size.
		data = new byte[checkLength(length)];
		in.readFully(data);

		dataOffset = 0;
		dataLength = data.length;
	}

	/**
	 * Check that a length read from the delta file fits in a byte array.
	 */
	private static int checkLength(long length) throws IOException
	{
		if (length < 0 || length > Integer.MAX_VALUE)
			throw new IOException("[DeltaAppendUnit] Invalid data length=" + length);
		return (int) length;
	}

	/**
	 * @see com.ixdaria.obc.DeltaUnit#getSize()
	 */
	@Override
	public long getSize()
	{
		// Counts only the written slice of the array.
		return 17 + (data == null ? 0 : dataLength); // 8 bytes + 8 bytes + 1 byte
	}

	/**
	 * Read the data with a length limit.
	 */
	protected boolean readLimited(DataInput in, long lDataCurPos, long lDataStart) throws IOException
	{
		// Data that ends before lDataStart is skipped instead of loaded.

		appendOffset = in.readLong();
		length = in.readLong();
		int iLength = checkLength(length);

		// The data is loaded only if the unit ends past lDataStart. Example: with curPos 100 and
		// length 50, lDataStart 120 loads, while 150 skips, since [100,150) does not contain 150.
		if (lDataCurPos + length > lDataStart)
		{
			data = new byte[iLength];
			in.readFully(data);

			dataOffset = 0;
			dataLength = data.length;

			complete = false;
			return true;
		}
		else
		{
			// complete marks the skipped bytes, so seek must re-read the unit before its data is
			// used.
			complete = true;
			in.skipBytes(iLength);
			
			return false;
		}
	}

	public String toString()
	{
		String msg = "[DeltaUnit.Append][New] Offset=0x{0}, Length=0x{1}";
		return MessageFormat.format(msg, new Object[] { Long.toHexString(appendOffset), Long.toHexString(length) });
	}

	public int getDataOffset()
	{
		return dataOffset;
	}

	public int getDataLength()
	{
		return dataLength;
	}

}
