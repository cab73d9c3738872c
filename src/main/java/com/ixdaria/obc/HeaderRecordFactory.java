/*
 * Reads one header record: a four-byte name length and UTF-8 name, then a four-byte value length
 * and value; a negative or overlong length throws ScheduleIOException.
 */
package com.ixdaria.obc;

import java.nio.charset.StandardCharsets;

/**
 * Reads the header record that starts at an offset of a header payload.
 */
public class HeaderRecordFactory
{
	public static HeaderRecord createRecord(byte[] payload, int offset) throws ScheduleIOException
	{
		if (offset + 8 > payload.length)
		{
			throw new ScheduleIOException("Block Corruption");
		}
		int nameLength = SizeFormatter2.readInt(payload, offset, true);
		if (nameLength < 0 || offset + 8 + nameLength > payload.length)
		{
			throw new ScheduleIOException("Block Corruption");
		}
		String name = new String(payload, offset + 4, nameLength, StandardCharsets.UTF_8);
		// With offset 0 and nameLength 3, the name is bytes 4 to 6, the value length sits at 7 and
		// the value starts at 11.
		int valueOffset = offset + 4 + nameLength;
		int valueLength = SizeFormatter2.readInt(payload, valueOffset, true);
		if (valueLength < 0 || valueOffset + 4 + valueLength > payload.length)
		{
			throw new ScheduleIOException("Block Corruption");
		}
		byte[] value = new byte[valueLength];
		System.arraycopy(payload, valueOffset + 4, value, 0, valueLength);
		return new HeaderRecord(name, value);
	}
}
