package com.ixdaria.vmbackup;

import java.util.Base64;

/**
 * Keeps binary values as Base64 text inside string fields and file names.
 */
public class ByteArrayUtil
{
	public static String encode(byte[] bytes)
	{
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] decode(String text)
	{
		return Base64.getDecoder().decode(text);
	}

	public static String toBase64(byte[] bytes)
	{
		return encode(bytes);
	}

	public static byte[] fromBase64(String text)
	{
		return decode(text);
	}

	/** The bytes a record's data field holds, empty for empty data. */
	public static byte[] toBytes(String data)
	{
		return decode(data);
	}
}
