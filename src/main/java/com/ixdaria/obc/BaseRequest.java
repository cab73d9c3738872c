package com.ixdaria.obc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The named fields of one file entry of a request (see FieldLengthParamList), in the order they
 * were first set; each is written as a ParamEntry between the header and the trailer.
 */
public class BaseRequest
{
	protected byte[] header = new byte[0];
	protected byte[] trailer = new byte[0];
	protected LinkedList fields = new LinkedList();

	private ParamEntry find(String name)
	{
		Iterator iter = fields.iterator();
		while (iter.hasNext())
		{
			ParamEntry entry = (ParamEntry) iter.next();
			if (entry.getName().equals(name))
			{
				return entry;
			}
		}
		return null;
	}

	/**
	 * Sets the field, or adds it when there is none; a null value sets nothing.
	 */
	public void setDataParam(String name, byte[] value)
	{
		if (value == null)
		{
			return;
		}
		ParamEntry entry = find(name);
		if (entry != null)
		{
			entry.setValue(value);
		}
		else
		{
			fields.add(new ParamEntry(name, value));
		}
	}

	public void setParam(String name, String value)
	{
		setDataParam(name, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
	}

	public void setLongParam(String name, long value)
	{
		setParam(name, Long.toString(value));
	}

	/**
	 * @return the field as text, null when it is not set
	 */
	public String getParam(String name)
	{
		ParamEntry entry = find(name);
		return entry == null ? null : entry.getString();
	}

	// the names the discovery request and reply use

	public void put(String name, String value)
	{
		setParam(name, value);
	}

	public void putField(String name, String value)
	{
		setParam(name, value);
	}

	public String getField(String name)
	{
		return getParam(name);
	}

	public void clearFields()
	{
		reset();
	}

	public byte[] toBytes()
	{
		return toByteArray();
	}

	public byte[] encode()
	{
		return toByteArray();
	}

	/**
	 * Takes the fields of an entry written by toByteArray (no header or trailer), in place of the
	 * fields it has.
	 */
	public void parse(byte[] data)
	{
		reset();
		int pos = 0;
		while (pos + 8 <= data.length)
		{
			int nameLength = SizeFormatter2.readInt(data, pos, true);
			String name = new String(data, pos + 4, nameLength, StandardCharsets.UTF_8);
			pos += 4 + nameLength;
			int valueLength = SizeFormatter2.readInt(data, pos, true);
			byte[] value = new byte[valueLength];
			System.arraycopy(data, pos + 4, value, 0, valueLength);
			pos += 4 + valueLength;
			setDataParam(name, value);
		}
	}

	/** The bytes toByteArray gives. */
	public int getLength()
	{
		int len = header.length + trailer.length;
		Iterator iter = fields.iterator();
		while (iter.hasNext())
		{
			len += ((ParamEntry) iter.next()).getLength();
		}
		return len;
	}

	public byte[] toByteArray()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(getLength());
		try
		{
			out.write(header);
			Iterator iter = fields.iterator();
			while (iter.hasNext())
			{
				((ParamEntry) iter.next()).write(out);
			}
			out.write(trailer);
		}
		catch (IOException e)
		{
			// not thrown by a ByteArrayOutputStream
		}
		return out.toByteArray();
	}

	public int getContentLength()
	{
		return getLength();
	}

	public void writeContent(OutputStream out) throws IOException
	{
		out.write(toByteArray());
	}

	/** Drops every field, for the entry to be filled again. */
	public void reset()
	{
		fields.clear();
	}

	// the header record list a FileHeader2 keeps: the fields as HeaderRecords, written one after
	// another without header or trailer

	public void clearRecords()
	{
		reset();
	}

	public void addRecord(HeaderRecord record)
	{
		fields.add(record);
	}

	public byte[] getPayload()
	{
		return toByteArray();
	}

	public void setValue(String name, String value)
	{
		setParam(name, value);
	}

	public String getString(String name)
	{
		return getParam(name);
	}

	public void putString(String name, String value)
	{
		setParam(name, value);
	}

	public void putLong(String name, long value)
	{
		setLongParam(name, value);
	}

	/**
	 * Takes the records the stream holds up to its end or the first 0xFF padding byte, in place of
	 * the fields it has.
	 */
	public void readRecords(InputStream in) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[2048];
		for (int count = in.read(chunk); count != -1; count = in.read(chunk))
		{
			buffer.write(chunk, 0, count);
		}
		byte[] payload = buffer.toByteArray();
		clearRecords();
		for (int offset = 0; offset < payload.length && payload[offset] != -1; )
		{
			HeaderRecord record = HeaderRecordFactory.createRecord(payload, offset);
			addRecord(record);
			offset += record.getSize();
		}
	}
}
