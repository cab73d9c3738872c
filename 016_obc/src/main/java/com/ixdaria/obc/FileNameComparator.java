package com.ixdaria.obc;

import java.io.File;
import java.util.Comparator;

/**
 * Compare two file objects based on their names.
 */
class FileNameComparator implements Comparator
{
	/**
	 * Directories sort before files, and each group is ordered by name ignoring case. If isFile
	 * throws, only the names are compared.
	 */
	public final int compare(Object o1, Object o2)
	{
		File file1 = (File) o1;
		File file2 = (File) o2;
		
		// Check if both are "files" or "directories".  This may throw exceptions,
		// so we ignore when it happens.
		try
		{
			// the directories are placed in front of the listed files
			if (file1.isFile())
			{
				if (!file2.isFile())
				{
					return 1;
				}
			}
			else
			{
				if (file2.isFile())
				{
					return -1;
				}
			}
		}
		catch (Throwable e) { }
		
		// sort by name
		return file1.getName().compareToIgnoreCase(file2.getName());
	}
}
