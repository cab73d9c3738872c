/*
 * Records directory links as source/target path pairs and rewrites a path that lies under a
 * recorded source into the same path under its target. Links are searched newest first, so a later
 * link for the same source wins.
 */
package com.ixdaria.backup;

import java.io.File;
import java.util.ArrayList;

public class DirLinkMap
{
	protected ArrayList links = new ArrayList();

	public void addLink(String sourcePath, String targetPath)
	{
		// One trailing backslash is stripped so that appending the remainder of a path, which
		// starts with a separator, does not double it.
		if (targetPath.substring(targetPath.length()-1).equals("\\"))
		{
			targetPath = targetPath.substring(0,targetPath.length()-1);
		}
		DirLink link = new DirLink(this,sourcePath,targetPath);
		links.add(link);
	}

	public String resolvePath(String path)
	{
		String rtn = "";
		if (links.size() == 0)
		{
			return rtn;
		}
		// For example, link "C:\data\mail" to "D:\mail" turns "C:\data\mail\a.nsf" into
		// "D:\mail\a.nsf" when the separator is a backslash; "C:\data\mailbox" does not match
		// because the next character is not a separator.
		for (int i=links.size()-1; i>=0; i--)
		{
			String search = ((DirLink)links.get(i)).sourcePath;
			if (((path.compareTo(search))) > 0)
			{
				if (path.startsWith(search))
				{
					if (path.substring(search.length(),search.length()+1).equals(File.separator))
					{
						rtn = ((DirLink)links.get(i)).targetPath + path.substring(search.length());
						break;
					}
				}
			}
		}
		// Returns "" when there are no links or none matches, and callers test for "" to keep the
		// original path.
		return rtn;
	}
}
