package com.ixdaria.obc;

import com.ixdaria.afc.util.StringUtil;

/**
 * The string helpers of com.ixdaria.afc.util.StringUtil under the names the obc classes use.
 */
public class FileNames extends StringUtil
{
	public static String replaceChars(String s, String from, String to)
	{
		return replace(s, from, to);
	}

	/** A path for a trace between single quotes; see StringUtil.escape. */
	public static String formatPath(String s)
	{
		return escape(s);
	}

	/** s with each control or non-ASCII character shown as a dot. */
	public static String toPrintable(String s)
	{
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			sb.append(c < 0x20 || c > 0x7e ? '.' : c);
		}
		return sb.toString();
	}

	/** The strong checksum (MD5) of iLength bytes of data from iOffset on; see StringUtil.hash. */
	public static byte[] checksum(byte[] data, int iOffset, int iLength)
	{
		return hash(data, iOffset, iLength);
	}
}
