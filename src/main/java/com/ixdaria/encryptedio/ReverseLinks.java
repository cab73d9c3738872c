package com.ixdaria.encryptedio;

import java.util.ArrayList;
import java.util.List;

/**
 * The reverse links of a backup file, as ReverseLinkCodec reads and writes them.
 */
public class ReverseLinks extends ReverseLinkCodec
{
	public static ArrayList parse(String reverseLink)
	{
		return parseReverseLink(reverseLink);
	}

	public static String format(List links)
	{
		return formatReverseLink(links);
	}
}
