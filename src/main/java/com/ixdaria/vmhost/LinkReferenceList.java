package com.ixdaria.vmhost;

import java.util.ArrayList;
import java.util.List;

/**
 * The reverse links of a backup file, the link files that refer to it: their link strings
 * (BackupFileLink.toLinkString) joined with ";". A link string that doesn't parse is left out.
 */
public class LinkReferenceList
{
	public static ArrayList parse(String reverseLinks)
	{
		ArrayList links = new ArrayList();
		if (reverseLinks == null || "".equals(reverseLinks))
		{
			return links;
		}
		String[] parts = reverseLinks.split(";");
		for (int i = 0; i < parts.length; i++)
		{
			try
			{
				links.add(BackupFileLink.parseLink(parts[i]));
			}
			catch (Exception e)
			{
				// not a link
			}
		}
		return links;
	}

	public static ArrayList parseLinks(String reverseLinks)
	{
		return parse(reverseLinks);
	}

	public static String format(List links)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < links.size(); i++)
		{
			if (i > 0)
			{
				sb.append(';');
			}
			sb.append(((BackupFileLink) links.get(i)).toLinkString());
		}
		return sb.toString();
	}

	public static String formatLinks(List links)
	{
		return format(links);
	}
}
