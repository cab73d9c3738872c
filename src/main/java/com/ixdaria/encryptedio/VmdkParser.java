/*
 * Reads descriptor text line by line as UTF-8, trimming each line and skipping blank lines and
 * lines starting with #. A key=value line sets parentCid or parentFileNameHint, with the key
 * matched without case and one pair of surrounding quotes removed; other keys are ignored. An RW,
 * RDONLY or NOACCESS line adds the text between its first two quotes to extentFiles, in file
 * order. When a key is absent, its field keeps its default.
 */
package com.ixdaria.encryptedio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a VMware disk descriptor (.vmdk text): the files of its extents, e.g. from
 * <code>RW 16777216 VMFS "vm-flat.vmdk"</code>, its parent's content id (parentCID, "ffffffff" for
 * a disk without parent) and the parent's file (parentFileNameHint).
 */
public class VmdkParser
{
	public List extentFiles = new ArrayList();

	public String parentCid = "ffffffff";

	public String parentFileNameHint = "";

	public static VmdkParser parse(InputStream in) throws IOException
	{
		VmdkParser parser = new VmdkParser();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF8"));
		String line;
		while ((line = reader.readLine()) != null)
		{
			line = line.trim();
			if (line.startsWith("#") || "".equals(line))
			{
				continue;
			}
			int equal = line.indexOf('=');
			// A line starting with '=' has an empty key, so it is not taken as a setting.
			if (equal > 0)
			{
				String key = line.substring(0, equal).trim();
				String value = unquote(line.substring(equal + 1).trim());
				if ("parentCID".equalsIgnoreCase(key))
				{
					// Lowercased, so an upper-case id such as "FFFFFFFF" equals the default.
					parser.parentCid = value.toLowerCase();
				}
				else if ("parentFileNameHint".equalsIgnoreCase(key))
				{
					parser.parentFileNameHint = value;
				}
			}
			else if (line.startsWith("RW ") || line.startsWith("RDONLY ") || line.startsWith("NOACCESS "))
			{
				int quote = line.indexOf('"');
				// A line with only one quote adds no extent.
				if (quote >= 0 && line.indexOf('"', quote + 1) > quote)
				{
					parser.extentFiles.add(line.substring(quote + 1, line.indexOf('"', quote + 1)));
				}
			}
		}
		return parser;
	}

	private static String unquote(String value)
	{
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
		{
			return value.substring(1, value.length() - 1);
		}
		return value;
	}
}
