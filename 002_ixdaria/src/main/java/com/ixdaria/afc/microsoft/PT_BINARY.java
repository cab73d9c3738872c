/*
 * Holds a byte count and a byte array, built either from a copy of the given array or by parsing
 * text of the form "cb: <count> lpb: <base64>". The count is stored as given and is not checked
 * against the array length.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.encryptedio.Base64Codec;

class PT_BINARY
{
	private int byteCount;
	private byte[] bytes;

	public PT_BINARY(int cb, byte[] lpb)
	{
		this.byteCount = cb;

		// A null array becomes empty while cb keeps its given value.
		if (lpb != null)
		{
			this.bytes = new byte[lpb.length];

			System.arraycopy(lpb, 0, this.bytes, 0, lpb.length);
		}
		else
		{
			this.bytes = new byte[0];
		}
	}

	public PT_BINARY(String data)
	{
		final String CB_PREFIX = "cb: ";
		final String LPB_PREFIX = " lpb: ";

		String sCBSubdata = data;
		int iLastPos = sCBSubdata.indexOf(LPB_PREFIX);

		// The count is the text between "cb: " and " lpb: ". For example, "cb: 3 lpb: AQID" gives
		// 3 and the bytes 1, 2, 3.
		String sByteCount = sCBSubdata.substring(CB_PREFIX.length(), iLastPos);
		int cb = Integer.parseInt(sByteCount);

		String sLPBSubdata = data.substring(iLastPos + LPB_PREFIX.length(), data.length());
		byte[] bData = Base64Codec.decode(sLPBSubdata);

		this.byteCount = cb;
		this.bytes = bData;
	}

	public int getCB()
	{
		return byteCount;
	}

	public byte[] getLPB()
	{
		return bytes;
	}
	
	public String getBase64LPB()
	{
		return Base64Codec.encode(bytes);
	}
}
