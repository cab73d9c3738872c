package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.FileKey;

/**
 * A string key of the backup file maps. Subclasses parse their layout either in read or in
 * parseBytes; read goes through parseBytes so both are called.
 */
public class KeyBase extends FileKey
{
	public KeyBase()
	{
	}

	public KeyBase(String key)
	{
		super(key);
	}

	public KeyBase(KeyBase copy)
	{
		super(copy);
	}

	public int read(byte[] bytes, int offset, int limit)
	{
		return parseBytes(bytes, offset, limit);
	}

	public int parseBytes(byte[] bytes, int offset, int limit)
	{
		return super.read(bytes, offset, limit);
	}
}
