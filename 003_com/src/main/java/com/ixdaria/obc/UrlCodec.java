/*
 * Encodes text as UTF-8 in form-URL style and decodes such text back to raw bytes; null encodes to
 * "" and decodes to an empty array.
 */
package com.ixdaria.obc;

import java.io.UnsupportedEncodingException;

public class UrlCodec
{
	public static final String encode(String text)
	{
		if (text == null) return "";
		
		try
		{
			return encodeBytes(text.getBytes("UTF8"));
		}
		catch (UnsupportedEncodingException uee)
		{
			throw new RuntimeException("UnsupportedEncodingException"); // Cannot happen
		}
	}
	
	public static final String encodeBytes(byte[] bytes)
	{
		StringBuffer encoded = new StringBuffer("");
		byte[] single = new byte[1];
		int count = 0;
		for (int i = 0; i < bytes.length; i++)
		{
			int value = bytes[i];
			if(value < 0)
				value += 256;
			// After signed bytes are shifted into 0 to 255, only 48–57, 65–90 and 97–122 are
			// copied unchanged. 32 becomes a plus sign, and every other byte becomes a percent
			// sign and two zero-padded lowercase hex digits, so 10 gives %0a and -56 gives %c8.
			if((value >= 48 && value <= 57) || (value >= 97 && value <= 122) || (value >= 65 && value <= 90))
			{
				single[0] = bytes[i];
				encoded.append(new String(single));
			} 
			else if(value == 32)
				encoded.append("+");
			else
			{
				if(value < 16)
					encoded.append("%0" + Integer.toHexString(value));
				else
					encoded.append("%" + Integer.toHexString(value));
				count++;
			}
			
		}
		return encoded.toString();
	}
	
	public static final byte[] decode(String text)
	{
		if ( text == null) return new byte[0];
		
		byte input[] = text.getBytes();
		byte output[] = new byte[input.length];
		int length = 0;
		for(int i = 0; i < input.length; i++)
		{
			byte b = input[i];
			// Byte 37 starts an escape whose next two bytes are hex digits, and 43 decodes to 32;
			// for example, "a%41+" gives the three bytes a, 0x41 and 32.
			if(b == 37)
			{
				// an incomplete escape at the end is treated like a malformed one
				if (i + 2 >= input.length)
					return input;
				try
				{
					output[length] = (byte) Integer.parseInt((new String(input, i + 1, 2)).toUpperCase(), 16);
					i += 2;			
				} catch(NumberFormatException e)
				{
					// A malformed or truncated escape returns the input's bytes undecoded.
					return input;
				}
			}
			else   
				if(b == 43)
					output[length] = 32;
				else
				output[length] = b;
			length++;
		}
	
		// The decoded result is never longer than the input, so the input-sized buffer is trimmed
		// to the bytes written.
		byte result[] = new byte[length];
		System.arraycopy(output, 0, result, 0, length);
		return result;
	}


}
