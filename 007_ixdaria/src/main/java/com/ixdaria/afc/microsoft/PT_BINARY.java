/*
 * Holds a byte count and a private copy of a byte array. toString writes them as "cb: <count> lpb:
 * <base64>", and the String constructor parses that form back.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.vmbackup.ByteArrayUtil;

public class PT_BINARY {

	public final String cbPrefix = "cb: ";
	public final String lpbPrefix = " lpb: ";

	/**
	 * The count in bytes of data.
	 */
	private int cb;
	/**
	 * A pointer to the data to be transferred.
	 */
	private byte[] lpb;
	
	/**
	 * The array is copied, so later changes to the caller's array do not reach this object. A null
	 * array becomes an empty one. cb is not checked against the array length.
	 */
	public PT_BINARY (int cb, byte [] abLPB)
	{
		this.cb = cb;
		if (abLPB != null)
		{
			this.lpb = new byte[abLPB.length];
			System.arraycopy(abLPB, 0, this.lpb, 0, abLPB.length);	
		}
		else
		{
			this.lpb = new byte[0];
		}
		
	}
	
	public PT_BINARY (String sBinary)
	{
		int iLPBStart = - 1;
		int iLPBEnd = - 1;
		int iCB = - 1;
		byte [] abLPB = null;
		// Example: "cb: 12 lpb: <base64>" parses "12" as the count and decodes the text after "
		// lpb: ". Input without that marker makes substring throw.
		iLPBStart = sBinary.indexOf(lpbPrefix);
		iLPBEnd = iLPBStart + lpbPrefix.length();
		iCB = Integer.parseInt(sBinary.substring(cbPrefix.length(), iLPBStart));
		abLPB = ByteArrayUtil.fromBase64(sBinary.substring(iLPBEnd));
		
		this.cb = iCB;
		this.lpb = new byte[abLPB.length];
		System.arraycopy(abLPB, 0, this.lpb, 0, abLPB.length);	
	}	
	
	public int getCB()
	{
		return this.cb;
	}

	public byte [] getLPB()
	{
		return this.lpb;
	}
	
	public String getBase64LPB()
	{
		return ByteArrayUtil.toBase64(this.lpb);
	}
	
	public String toString()
	{
		StringBuffer sbBinary = new StringBuffer();
		sbBinary.append(cbPrefix);
		sbBinary.append(getCB());
		sbBinary.append(lpbPrefix);
		sbBinary.append(getBase64LPB());

		return sbBinary.toString();
	}
}
