package com.ixdaria.obc;

import java.io.File;
import java.util.Comparator;

class FileNameComparator implements Comparator
{
	/**
	 * Directories come before files, and names compare case-sensitively within each group. If
	 * isDirectory throws, the name comparison alone decides.
	 */
	public final int compare(Object arg1, Object arg2)
	{
		File file1 = (File) arg1;
		File file2 = (File) arg2;

		// Folders are sorted before files
		//
		try
		{
			if (file1.isDirectory())
			{
				if (!file2.isDirectory())
					return -1; // file1 is a directory while file2 is not,
				// so file1 comes first
			}
			else if (file2.isDirectory())
				return 1; // file1 is not a directory while file2
			// is a directory, so file2 comes first
			// else do normal string comparison
		}
		catch (Throwable throwable)
		{
		}

		// Compare string now
		//
		return file1.getName().compareTo(file2.getName());
	}

}
