package com.ixdaria.obc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * One named field of a request body: a 4-byte name length, the UTF-8 name, a 4-byte value length
 * and the value bytes (lengths big-endian).
 */
public class ParamEntry
{
	private final String name;
	private byte[] value;

	public ParamEntry(String name, byte[] value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public byte[] getValue()
	{
		return value;
	}

	public void setValue(byte[] value)
	{
		this.value = value;
	}

	/** The value as UTF-8 text. */
	public String getString()
	{
		return new String(value, StandardCharsets.UTF_8);
	}

	/** The bytes write writes. */
	public int getLength()
	{
		return 8 + name.getBytes(StandardCharsets.UTF_8).length + value.length;
	}

	/**
	 * @return the bytes written
	 */
	public int write(OutputStream out) throws IOException
	{
		return write(out, name, value);
	}

	static int write(OutputStream out, String name, byte[] value) throws IOException
	{
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
		out.write(SizeFormatter2.intToBytes(nameBytes.length));
		out.write(nameBytes);
		out.write(SizeFormatter2.intToBytes(value.length));
		out.write(value);
		return 8 + nameBytes.length + value.length;
	}

	/**
	 * Writes the field with the chunks (byte arrays), in order, as its value.
	 * @return the bytes written
	 */
	public static int writeChunks(OutputStream out, String name, Vector chunks) throws IOException
	{
		int size = 0;
		for (int i = 0; i < chunks.size(); i++)
		{
			size += ((byte[]) chunks.elementAt(i)).length;
		}
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
		out.write(SizeFormatter2.intToBytes(nameBytes.length));
		out.write(nameBytes);
		out.write(SizeFormatter2.intToBytes(size));
		for (int i = 0; i < chunks.size(); i++)
		{
			out.write((byte[]) chunks.elementAt(i));
		}
		return 8 + nameBytes.length + size;
	}
}
