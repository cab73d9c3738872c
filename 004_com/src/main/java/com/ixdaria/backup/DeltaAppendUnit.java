package com.ixdaria.backup;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.MessageFormat;

public class DeltaAppendUnit extends DeltaUnit {

	private long offset =0, length =0;

	private byte[] data;
	private int dataOffset, dataLength;

	public DeltaAppendUnit(){}

	/**
	 * The array is kept as given; only dataLength bytes from dataOffset are written out.
	 */
	public DeltaAppendUnit(long offset, long length, byte[] data, int dataOffset, int dataLength){
		this.offset = offset;
		this.length = length;
		this.data = data;
		this.dataOffset = dataOffset;
		this.dataLength = dataLength;
	}

	public final int getUnitType() { return 1; }
	public final long getLength() { return length; }
	public final byte[] getData() { return data; }

	/** Writes the entire delta append unit to the output.  This data includes
	 the type code. */
	public final void writeUnit(DataOutput stream) throws IOException {
		// Type code 1, the same as getUnitType(), precedes the offset, length and data fields.
		stream.writeByte(1);
		stream.writeLong(offset);
		stream.writeLong(length);
		// When data is null, only the type code, offset and length are written.
		if(data != null) stream.write(data, dataOffset, dataLength);
	}

	/** Reads ALL of the data for the entire unit. */
    protected final void readUnitBody(DataInput stream)
    throws IOException {
    	offset = stream.readLong();
    	length = stream.readLong();
    	// Rejects negative lengths and lengths above Integer.MAX_VALUE before the int cast below.
    	checkLength(length);
    	data = readData(stream, (int)length);
    	dataOffset =0;
    	dataLength = data.length;
    }

	/**
		Reads the offset and length fields, then reads the unit's
		data only if it reaches past the given data mark.  Otherwise
		the data is skipped and the unit is marked complete.

		@param stream The data input stream.
		@param streamMark The position at which the stream
				begins.
		@param dataMark The position the end of the unit is
				checked against.

		@return <code>true</code> if the data was read,
				<code>false</code> if it was skipped.
	 */
	protected final boolean readIfWithin(DataInput stream, long streamMark, long dataMark)
	throws IOException {
		this.offset = stream.readLong();
		this.length = stream.readLong();
		checkLength(length);
		// For example, streamMark 100, length 50 and dataMark 120 give 150 > 120, so the data is
		// read and the unit marked incomplete.
		if (streamMark+length > dataMark) {
			complete = false;
			data = readData(stream, (int)length);
			dataOffset = 0;
			dataLength = data.length;
			return true;
		}
		// Otherwise, just skip the unit's data
		else {
			complete = true;
			stream.skipBytes((int)length);
			return false;
		}
	}

	private static void checkLength(long length) throws IOException {
		if (length < 0 || length > Integer.MAX_VALUE)
			throw new IOException("[DeltaUnit.Append] Invalid length: " + length);
	}

	private static byte[] readData(DataInput stream, int length) throws IOException {
		// Capping the buffer at 65536 bytes keeps a large stated length from allocating everything
		// up front; readFully throws if the stream ends early.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 65536));
		byte[] buf = new byte[Math.min(length, 65536)];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, buf.length);
			stream.readFully(buf, 0, n);
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

    public final String toString(){
        String pattern = "[DeltaUnit.Append][New] Offset=0x{0}, Length=0x{1}";
		return MessageFormat.format(pattern,
		 	Long.toHexString(offset),
		 	Long.toHexString(length));
	}
}
