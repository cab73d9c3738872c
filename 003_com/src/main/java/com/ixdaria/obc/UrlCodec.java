package com.ixdaria.obc;

import java.io.UnsupportedEncodingException;

public class UrlCodec
{
	public static final String encode(String string)
	{
		if (string == null) return "";
		
		try
		{
			return encodeBytes(string.getBytes("UTF8"));
		}
		catch (UnsupportedEncodingException uee)
		{
			throw new RuntimeException("UnsupportedEncodingException"); // Cannot happen
		}
	}
	
	/**
	 * Letters and digits pass through, space becomes '+', and every other byte becomes '%' plus
	 * two lowercase hex digits, so "a b/" gives "a+b%2f".
	 */
	public static final String encodeBytes(byte[] abyte0)
	{
		StringBuffer stringbuffer = new StringBuffer("");
		byte[] abyte1 = new byte[1];
		int count = 0;
		for (int i = 0; i < abyte0.length; i++)
		{
			int j = abyte0[i];
			// Java bytes are signed; this maps them to 0 to 255.
			if(j < 0)
				j += 256;
			if((j >= 48 && j <= 57) || (j >= 97 && j <= 122) || (j >= 65 && j <= 90))
			{
				abyte1[0] = abyte0[i];
				stringbuffer.append(new String(abyte1));
			} 
			else if(j == 32)
				stringbuffer.append("+");
			else
			{
				if(j < 16)
					stringbuffer.append("%0" + Integer.toHexString(j));
				else
					stringbuffer.append("%" + Integer.toHexString(j));
				count++;
			}
			
		}
		return stringbuffer.toString();
	}
	
	/**
	 * Reverses encodeBytes, but a malformed or short escape returns the whole input undecoded. The
	 * input is read in the platform default charset.
	 */
	public static final byte[] decode(String string)
	{
		if ( string == null) return new byte[0];
		
		byte abyte0[] = string.getBytes();
		byte abyte1[] = new byte[abyte0.length];
		int k = 0;
		for(int i = 0; i < abyte0.length; i++)
		{
			byte byte0 = abyte0[i];
			if(byte0 == 37)
			{
				// an incomplete escape at the end is treated like a malformed one
				if (i + 2 >= abyte0.length)
					return abyte0;
				try
				{
					abyte1[k] = (byte) Integer.parseInt((new String(abyte0, i + 1, 2)).toUpperCase(), 16);
					i += 2;			
				} catch(NumberFormatException numberformatexception)
				{
					return abyte0;
				}
			}
			else   
				if(byte0 == 43)
					abyte1[k] = 32;
				else
				abyte1[k] = byte0;
			k++;
		}
	
		byte abyte2[] = new byte[k];
		System.arraycopy(abyte1, 0, abyte2, 0, k);
		return abyte2;
	}


}
