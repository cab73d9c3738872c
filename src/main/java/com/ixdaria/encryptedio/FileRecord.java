package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.StringUtil;

import java.io.UnsupportedEncodingException;

/**
 * A table row. The table stores it as the bytes write gives and makes it again through the
 * no-argument constructor and parseBytes; it tells the row the key it is kept under.
 * This base row holds one string.
 */
public class FileRecord implements Cloneable
{
	private OrderedKey key;
	private String data = "";

	public FileRecord()
	{
	}

	public FileRecord(String data)
	{
		this.data = data;
	}

	public FileRecord(FileRecord copy)
	{
		this.key = copy.key;
		this.data = copy.data;
	}

	/** The key the table keeps the row under, or null before it is stored. */
	public OrderedKey getKey()
	{
		return key;
	}

	public void setKey(OrderedKey key)
	{
		this.key = key;
	}

	public int getBytesSize()
		throws BytesException
	{
		return getLength();
	}

	/** The number of bytes write gives for the row. */
	public int getLength()
		throws BytesException
	{
		return write(null, 0, Integer.MAX_VALUE);
	}

	/**
	 * Writes the row at offset (only counts when buf is null); returns the index after it.
	 */
	public int write(byte[] buf, int offset, int length)
		throws BytesException
	{
		try
		{
			int idx = StringUtil.writeString(data, "UTF8", buf, offset, true);
			if (idx > offset + length)
				throw new BytesException("[FileRecord.write] iIdx=" + idx + " > iLength+iOffset=" + (offset + length));
			return idx;
		}
		catch (UnsupportedEncodingException e)
		{
			throw new BytesException("[FileRecord.write] Unexpected UnsupportedEncodingException", e);
		}
	}

	/**
	 * Reads the row that write wrote at offset; returns the index after it.
	 */
	public int parseBytes(byte[] buf, int offset, int length)
		throws BytesException
	{
		try
		{
			StringBuffer sb = new StringBuffer(256);
			int idx = StringUtil.readString(buf, offset, true, "UTF8", sb);
			data = sb.toString();
			return idx;
		}
		catch (UnsupportedEncodingException e)
		{
			throw new BytesException("[FileRecord.parseBytes] Unexpected UnsupportedEncodingException", e);
		}
	}
}
