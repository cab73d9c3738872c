package com.ixdaria.obc.ui;

/**
 * The sizes of com.ixdaria.afc.util.SizeFormatter under the name the explorers' renderers use.
 */
public class SizeFormatter extends com.ixdaria.afc.util.SizeFormatter
{
	public static String toSizeString(long size)
	{
		return format(size);
	}
}
