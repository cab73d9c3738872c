package com.ixdaria.backup;

import java.io.UnsupportedEncodingException;

/**
 * An index key holding a string, stored as its UTF-8 bytes. Keys order and compare by the string;
 * a null string sorts first.
 */
public class FileKey implements Comparable, Cloneable
{
	private String key;

	public FileKey()
	{
	}

	public FileKey(FileKey other)
	{
		key = other.key;
	}

	public FileKey(String key)
	{
		this.key = key;
	}

	public final String getKeyString()
	{
		return key;
	}

	/**
	 * The key string; for a child record it is the child's name.
	 */
	public final String getName()
	{
		return key;
	}

	public final byte[] toBytes()
	{
		try
		{
			return key.getBytes("UTF8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException("[FileKey.toBytes] UnsupportedEncodingException=" + e.getMessage());
		}
	}

	/**
	 * Takes the key from length bytes at offset and returns the offset just past them.
	 */
	public int readFrom(byte[] buffer, int offset, int length)
	{
		try
		{
			key = new String(buffer, offset, length, "UTF8");
			return offset + length;
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException("[FileKey.readFrom] UnsupportedEncodingException=" + e.getMessage());
		}
	}

	public int compareTo(Object o)
	{
		FileKey other = (FileKey) o;
		if (key == null)
			return other.key == null ? 0 : -1;
		return other.key == null ? 1 : key.compareTo(other.key);
	}

	public boolean equals(Object o)
	{
		return o instanceof FileKey && compareTo(o) == 0;
	}

	public int hashCode()
	{
		return key == null ? 0 : key.hashCode();
	}

	public Object clone()
	{
		return new FileKey(this);
	}

	public String toString()
	{
		return "[FileKey] Key='" + key + "'";
	}
}
