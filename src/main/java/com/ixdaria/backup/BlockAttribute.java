/*
 * Turns one name and value of a tagged block into bytes and back. copyInto writes the layout,
 * toBytes and writeTo go through it, and getSize gives its length; parse reads an entry from an
 * array and read takes the next one from a stream. read also treats an entry named "E" with the
 * value "Y" as the end marker. Text values are stored as UTF-8 and the flag keeps whether the
 * value was given as bytes; equality and hashing use only the name and the value bytes.
 */
package com.ixdaria.backup;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * A name and value of a TaggedDataBlock. Written as the name length (2 bytes), the UTF-8 name, a
 * raw flag byte (1 for a byte value, 0 for text), the value length (4 bytes) and the value; lengths
 * big-endian.
 */
public class BlockAttribute implements BlockEntry
{
	public static final byte[] EMPTY_VALUE = new byte[0];

	private final String name;

	/**
	 * The name is encoded once, so getSize and copyInto agree on its length.
	 */
	private final byte[] nameBytes;

	/**
	 * The byte[] constructor and getBytes hand over this array itself without copying it, and
	 * setValue replaces it.
	 */
	private byte[] data;

	private final boolean rawValue;

	public BlockAttribute(String name, String value)
	{
		this(name, utf8(value), false);
	}

	public BlockAttribute(String name, byte[] value)
	{
		this(name, value, true);
	}

	public BlockAttribute(String name, byte[] data, int off, int len, boolean rawValue)
	{
		this(name, copy(data, off, len), rawValue);
	}

	private BlockAttribute(String name, byte[] data, boolean rawValue)
	{
		this.name = name;
		this.nameBytes = utf8(name);
		this.data = data;
		this.rawValue = rawValue;
	}

	private static byte[] utf8(String s)
	{
		try
		{
			return s.getBytes("UTF8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Without UTF-8, the platform's default charset is used.
			return s.getBytes();
		}
	}

	private static byte[] copy(byte[] data, int off, int len)
	{
		byte[] value = new byte[len];
		System.arraycopy(data, off, value, 0, len);
		return value;
	}

	public final String getName()
	{
		return name;
	}

	public final byte[] getBytes()
	{
		return data;
	}

	public final void setValue(byte[] data)
	{
		this.data = data;
	}

	public final boolean isRawValue()
	{
		return rawValue;
	}

	public final int getSize()
	{
		// For example, a name "ab" with a 3-byte value takes 2 + 2 + 1 + 4 + 3 = 12 bytes.
		return 2 + nameBytes.length + 1 + 4 + data.length;
	}

	public final byte[] toBytes()
	{
		byte[] buf = new byte[getSize()];
		copyInto(buf, 0);
		return buf;
	}

	/**
	 * @return the bytes written
	 */
	public final int writeTo(OutputStream out) throws IOException
	{
		out.write(toBytes());
		return getSize();
	}

	/**
	 * @return the bytes copied into buf from index on
	 */
	public final int copyInto(byte[] buf, int index)
	{
		int i = index;
		buf[i++] = (byte) (nameBytes.length >>> 8);
		buf[i++] = (byte) nameBytes.length;
		System.arraycopy(nameBytes, 0, buf, i, nameBytes.length);
		i += nameBytes.length;
		buf[i++] = (byte) (rawValue ? 1 : 0);
		// The value length is written high byte first, so 300 becomes 00 00 01 2C.
		for (int shift = 24; shift >= 0; shift -= 8)
			buf[i++] = (byte) (data.length >>> shift);
		System.arraycopy(data, 0, buf, i, data.length);
		// The count equals getSize().
		return i + data.length - index;
	}

	/**
	 * The entry written at from in bytes.
	 */
	public static final BlockAttribute parse(byte[] bytes, int from) throws AftIndexException
	{
		try
		{
			int i = from;
			// Fields are read in the order copyInto writes them.
			int nameLength = ((bytes[i] & 0xff) << 8) | (bytes[i + 1] & 0xff);
			i += 2;
			String name = new String(bytes, i, nameLength, "UTF8");
			i += nameLength;
			boolean raw = bytes[i++] != 0;
			int length = ((bytes[i] & 0xff) << 24) | ((bytes[i + 1] & 0xff) << 16) | ((bytes[i + 2] & 0xff) << 8) | (bytes[i + 3] & 0xff);
			i += 4;
			// The value is copied out of the array, so the entry does not share it with the
			// caller.
			return new BlockAttribute(name, bytes, i, length, raw);
		}
		catch (IndexOutOfBoundsException e)
		{
			// An array cut short anywhere in the entry is reported with the entry's offset and the
			// array's length.
			throw new AftIndexException("[BlockAttribute.parse] Entry at " + from + " runs past the end of " + bytes.length + " bytes");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new AftIndexException("[BlockAttribute.parse] " + e.getMessage());
		}
	}

	/**
	 * The next entry of the stream, or null at its end or at the end marker of a block.
	 */
	public static final BlockAttribute read(InputStream input) throws IOException
	{
		DataInputStream in = new DataInputStream(input);
		int high = in.read();
		// A stream that ends before the first byte gives null; one that ends inside an entry
		// throws EOFException from the reads below.
		if (high < 0)
			return null;
		byte[] nameBytes = new byte[(high << 8) | in.readUnsignedByte()];
		in.readFully(nameBytes);
		boolean raw = in.readUnsignedByte() != 0;
		byte[] value = new byte[in.readInt()];
		in.readFully(value);
		BlockAttribute entry = new BlockAttribute(new String(nameBytes, "UTF8"), value, raw);
		if ("E".equals(entry.name) && Arrays.equals(entry.data, utf8("Y")))
			return null;
		return entry;
	}

	public final boolean equals(Object obj)
	{
		if (!(obj instanceof BlockAttribute))
			return false;
		BlockAttribute other = (BlockAttribute) obj;
		// rawValue is not compared, so a text value "x" equals the raw bytes of "x".
		return name.equals(other.name) && Arrays.equals(data, other.data);
	}

	public final int hashCode()
	{
		return name.hashCode() ^ Arrays.hashCode(data);
	}

	public final String toString()
	{
		// A raw value shows its byte count; a text value is decoded with the platform's default
		// charset.
		return name + "=" + (rawValue ? data.length + " bytes" : new String(data));
	}
}
