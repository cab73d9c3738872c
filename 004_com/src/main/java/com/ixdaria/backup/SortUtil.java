/*
 * Sorts arrays in place with the named comparators: objects by key or value, files by name, date
 * or size. The file sorts return at once on a null or empty array, while the object sorts need a
 * non-null array.
 */
package com.ixdaria.backup;

import java.io.File;
import java.util.Arrays;

public class SortUtil
{
	public static final void sortObjectsByKey(Object[] objs)
	{
		Arrays.sort(objs, new ObjectKeyComparator());
	}

	public static final void sortObjectsByValue(Object[] objs)
	{
		Arrays.sort(objs, new ObjectValueComparator());
	}

	public static final void sortFilesByName(File[] files)
	{
		if ((files == null) || (files.length <= 0)) {
			return;
		}

		Arrays.sort(files, new FileNameComparator());
	}

	public static final void sortFilesByDate(File[] files)
	{
		if ((files == null) || (files.length <= 0)) {
			return;
		}

		Arrays.sort(files, new FileFirstComparator());
	}

	public static final void sortFilesBySize(File[] files)
	{
		if ((files == null) || (files.length <= 0)) {
			return;
		}

		Arrays.sort(files, new FileSizeComparator());
	}
}
