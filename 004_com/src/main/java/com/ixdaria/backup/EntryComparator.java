/*
 * Orders BackupFile entries with non-files before files, then by alternate path, then by id. The
 * path comparison ignores case when PlatformFlags.caseInsensitive is set. A null alternate path in
 * the first argument sorts it first. Null arguments, or a first argument that is not a BackupFile,
 * compare as equal.
 */
package com.ixdaria.backup;

import java.util.Comparator;

class EntryComparator implements Comparator
{

	public final int compare(Object obj1, Object obj2)
	{
		if (obj1 == null || obj2 == null)
		{
			return 0;
		}
		if (!(obj1 instanceof BackupFile))
		{
			return 0;
		}
		BackupFile BackupOne = (BackupFile) obj1;
		BackupFile BackupTwo = (BackupFile) obj2;
		if (BackupOne.isFile() && !BackupTwo.isFile())
		{
			return 1;
		}
		if (!BackupOne.isFile() && BackupTwo.isFile())
		{
			return -1;
		}
		String s = BackupOne.getAlternatePath();
		String s2 = BackupTwo.getAlternatePath();
		if (s == null)
		{
			return -1;
		}
		if (s2 == null)
		{
			return 1;
		}
		int i;
		if (PlatformFlags.caseInsensitive)
		{
			i = s.compareToIgnoreCase(s2);
		}
		else
		{
			i = s.compareTo(s2);
		}
		if (i != 0)
		{
			return i;
		}
		else
		{
			return BackupOne.getId().compareTo(BackupTwo.getId());
		}
	}
}
