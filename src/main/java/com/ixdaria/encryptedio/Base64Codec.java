package com.ixdaria.encryptedio;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Base64 (RFC 4648, with padding) of bytes and of strings as UTF-8.
 */
public class Base64Codec
{
	public static String encode(String s)
	{
		return encode(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String encode(byte[] b)
	{
		return Base64.getEncoder().encodeToString(b);
	}

	/** The Base64 of length bytes of b from offset on. */
	public static String encode(byte[] b, int offset, int length)
	{
		return Base64.getEncoder().encodeToString(Arrays.copyOfRange(b, offset, offset + length));
	}

	public static byte[] decode(String s)
	{
		return Base64.getDecoder().decode(s);
	}
}
