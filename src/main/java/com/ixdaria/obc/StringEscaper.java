package com.ixdaria.obc;

import com.ixdaria.afc.util.StringUtil;

/**
 * String escapes for the files the client writes.
 */
public class StringEscaper
{
	/** s with the five XML special characters as entities; null gives "". */
	public static String escapeXml(String s)
	{
		return StringUtil.escapeXml(s);
	}
}
