package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.Base64Codec;

import java.nio.charset.StandardCharsets;

/**
 * The Base64 of com.ixdaria.encryptedio.Base64Codec for text: both ways take and give strings, as UTF-8.
 */
public class Base64Codec2
{
	public static String encode(String s)
	{
		return Base64Codec.encode(s);
	}

	public static String decode(String s)
	{
		return new String(Base64Codec.decode(s), StandardCharsets.UTF_8);
	}
}
