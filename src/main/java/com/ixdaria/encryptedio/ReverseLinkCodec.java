package com.ixdaria.encryptedio;

import java.util.ArrayList;
import java.util.List;

/**
 * The reverse links of a backup file, the link files that refer to it: their link strings
 * (BackupLink.toLinkString) joined with ";". A link string that doesn't parse is left out.
 */
public class ReverseLinkCodec
{
	public static ArrayList parseReverseLink(String reverseLink)
	{
		ArrayList links = new ArrayList();
		if (reverseLink == null || "".equals(reverseLink))
		{
			return links;
		}
		String[] parts = reverseLink.split(";");
		for (int i = 0; i < parts.length; i++)
		{
			try
			{
				links.add(BackupLink.parseLink(parts[i]));
			}
			catch (BfsException e)
			{
				// not a link
			}
		}
		return links;
	}

	public static String formatReverseLink(List links)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < links.size(); i++)
		{
			if (i > 0)
			{
				sb.append(';');
			}
			sb.append(((BackupLink) links.get(i)).toLinkString());
		}
		return sb.toString();
	}
}
