package com.ixdaria.vmbackup;

import com.ixdaria.obc.ParamEntry;
import com.ixdaria.obc.SizeFormatter2;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A field of a FieldLengthParamList, in the request field layout of ParamEntry: a 4-byte name
 * length, the UTF-8 name, a 4-byte value length and the value bytes (lengths big-endian).
 */
public class FieldEntry extends ParamEntry implements ParamField
{
	public static final byte[] EMPTY = new byte[0];

	public FieldEntry(String name, String value)
	{
		super(name, value.getBytes(StandardCharsets.UTF_8));
	}

	public FieldEntry(String name, byte[] value)
	{
		super(name, value);
	}

	/**
	 * @param clone when false the value array is kept as it is, if it is used whole.
	 */
	public FieldEntry(String name, byte[] value, int offset, int length, boolean clone)
	{
		super(name, (!clone && offset == 0 && length == value.length) ? value : Arrays.copyOfRange(value, offset, offset + length));
	}

	public byte[] toBytes()
	{
		byte[] bytes = new byte[getLength()];
		copyTo(bytes, 0);
		return bytes;
	}

	/**
	 * Copies the written form into target at offset.
	 * @return the bytes copied
	 */
	public int copyTo(byte[] target, int offset)
	{
		byte[] name = getName().getBytes(StandardCharsets.UTF_8);
		byte[] value = getValue();
		int at = offset;
		System.arraycopy(SizeFormatter2.intToBytes(name.length), 0, target, at, 4);
		at += 4;
		System.arraycopy(name, 0, target, at, name.length);
		at += name.length;
		System.arraycopy(SizeFormatter2.intToBytes(value.length), 0, target, at, 4);
		at += 4;
		System.arraycopy(value, 0, target, at, value.length);
		return at + value.length - offset;
	}

	/**
	 * Writes the value bytes alone.
	 * @return the bytes written
	 */
	public int writeValue(OutputStream out) throws IOException
	{
		out.write(getValue());
		return getValue().length;
	}

	public static ParamField parse(byte[] data, int offset) throws ParamException
	{
		try
		{
			int nameLength = SizeFormatter2.readInt(data, offset, true);
			String name = new String(data, offset + 4, nameLength, StandardCharsets.UTF_8);
			int valueAt = offset + 4 + nameLength;
			int valueLength = SizeFormatter2.readInt(data, valueAt, true);
			return new FieldEntry(name, data, valueAt + 4, valueLength, true);
		}
		catch (IndexOutOfBoundsException e)
		{
			throw new ParamException("[FieldEntry.parse] Field at offset " + offset + " runs past the data (" + data.length + " bytes)");
		}
	}

	/**
	 * @return the next field, or null at the end of the stream.
	 */
	public static FieldEntry read(InputStream in) throws IOException
	{
		DataInputStream data = new DataInputStream(in);
		int nameLength;
		try
		{
			nameLength = data.readInt();
		}
		catch (EOFException e)
		{
			return null;
		}
		byte[] name = new byte[nameLength];
		data.readFully(name);
		byte[] value = new byte[data.readInt()];
		data.readFully(value);
		return new FieldEntry(new String(name, StandardCharsets.UTF_8), value);
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof FieldEntry))
			return false;
		FieldEntry other = (FieldEntry) o;
		return getName().equals(other.getName()) && Arrays.equals(getValue(), other.getValue());
	}

	public int hashCode()
	{
		return getName().hashCode();
	}
}
