package com.ixdaria.obc;

import java.io.File;
import java.util.Comparator;

/**
 * Comparator that sorts folders before files, then by path ignoring case.
 */
class FileComparator implements Comparator
{

	/**
	 * Directories sort before files. When both are the same kind, or isDirectory throws, order is
	 * by path ignoring case, so "B" comes before "c".
	 */
	public final int compare(Object o1, Object o2)
	{
		File f1 = (File) o1;
		File f2 = (File) o2;
		boolean f1IsDir = false;
		boolean f2IsDir = false;
		try
		{
			f1IsDir = f1.isDirectory();
			if (!f1IsDir)
			{
				f2IsDir = f2.isDirectory();
				if (f2IsDir)
				{
					return 1;
				}
			}
			else
			{
				// f1 is a folder, so it comes before a file
				f2IsDir = f2.isDirectory();
				if (!f2IsDir)
				{
					return -1;
				}
			}
		}
		catch (Throwable t)
		{
			// ignored, fall back to comparing the paths
		}

		return f1.getPath().compareToIgnoreCase(f2.getPath());

	}
}
