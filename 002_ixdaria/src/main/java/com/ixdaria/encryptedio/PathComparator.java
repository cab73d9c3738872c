/*
 * Orders file entries by full path, ignoring case when AppConfig.IS_WINDOWS is set, and breaks
 * ties by backup job in descending order, reading a job of "Current" as "ALL". A null on either
 * side compares as equal.
 */
package com.ixdaria.encryptedio;

import java.util.Comparator;

class PathComparator implements Comparator
{
	private final RestoreFileSet restoreSet;

	PathComparator()
	{
		this(null);
	}

	PathComparator(RestoreFileSet rfs)
	{
		this.restoreSet = rfs;
	}

	public int compare(Object o1, Object o2)
	{
		if ((o1 == null) ||
			(o2 == null)) return 0;

		int cp = 0;
		FileEntry f1 = (FileEntry) o1;
		FileEntry f2 = (FileEntry) o2;
		String p1 = f1.getFullPath();
		String p2 = f2.getFullPath();
		String b1 = f1.getBackupJob();
		String b2 = f2.getBackupJob();
		if (b1.equals("Current")) b1 = "ALL";
		if (b2.equals("Current")) b2 = "ALL";
		if (AppConfig.IS_WINDOWS)
			cp = p1.compareToIgnoreCase(p2);
		else
			cp = p1.compareTo(p2);

		if (cp != 0) return cp;

		if (AppConfig.IS_WINDOWS)
			return b2.compareToIgnoreCase(b1);
		else
			return b2.compareTo(b1);
	}
}
