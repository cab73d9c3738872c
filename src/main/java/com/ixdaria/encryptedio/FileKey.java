package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.StringUtil;

import java.io.UnsupportedEncodingException;

/**
 * A table key made of one string; keys order by the string. Subclasses give the string a layout
 * and parse it back after read.
 */
public class FileKey implements BinaryRecord, OrderedKey
{
	private String key = "";

	public FileKey()
	{
	}

	public FileKey(String key)
	{
		this.key = key;
	}

	public FileKey(FileKey copy)
	{
		this.key = copy.key;
	}

	public String getKey()
	{
		return key;
	}

	/** Same as getKey. */
	public String getKeyString()
	{
		return key;
	}

	/** Same as getKey. */
	public String getName()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	/**
	 * Writes the key as UTF8 at offset (only counts when bytes is null); returns the index after it.
	 */
	public int write(byte[] bytes, int offset, int limit)
	{
		try
		{
			return StringUtil.writeString(key, "UTF8", bytes, offset, true);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new BytesException("[FileKey.write] Unexpected UnsupportedEncodingException", e);
		}
	}

	public int byteLength()
	{
		return write(null, 0, Integer.MAX_VALUE);
	}

	/**
	 * Reads the key that write wrote at offset; returns the index after it.
	 */
	public int read(byte[] bytes, int offset, int limit)
	{
		try
		{
			StringBuffer sb = new StringBuffer(256);
			offset = StringUtil.readString(bytes, offset, true, "UTF8", sb);
			key = sb.toString();
			return offset;
		}
		catch (UnsupportedEncodingException e)
		{
			throw new BytesException("[FileKey.read] Unexpected UnsupportedEncodingException", e);
		}
	}

	/** Same as read. */
	public int readBytes(byte[] bytes, int offset, int limit)
	{
		return read(bytes, offset, limit);
	}

	public int compareTo(Object o)
	{
		return key.compareTo(((FileKey) o).key);
	}

	public boolean equals(Object o)
	{
		return o instanceof FileKey && compareTo(o) == 0;
	}

	public int hashCode()
	{
		return key.hashCode();
	}

	public Object clone()
	{
		return new FileKey(this);
	}

	public String toString()
	{
		return key;
	}
}
