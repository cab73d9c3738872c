package com.ixdaria.obc;

/**
 * The byte codec of UrlCodec under the names MacUtil uses to keep Finder info as text.
 */
public class Decoder extends UrlCodec
{
	public static final String bytesToString(byte[] abData)
	{
		return encodeBytes(abData);
	}

	public static final byte[] stringToBytes(String sText)
	{
		return decode(sText);
	}
}
