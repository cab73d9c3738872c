/*
 * Orders BackupFileInfo entries with files before directories, then by name ignoring case, so file
 * "b" sorts before directory "a".
 */
package com.ixdaria.obc;

import java.util.Comparator;

class JobComparator implements Comparator
{
	/*=============================================================================================
	 IMPLEMEMENTATIONS - interface Comparator
	=============================================================================================*/
	public final int compare(Object o1, Object o2)
	{
		// If either argument is null the pair compares as equal (0) and no cast is attempted.
		if(!(o1 == null || o2 == null))
		{
			BackupFileInfo info1 = (BackupFileInfo) o1;
			BackupFileInfo info2 = (BackupFileInfo) o2;
			if (info1.isDirectory()) /* directory */
			{
				if (!info2.isDirectory()) /* directory */
					return +1; /* sort directory after file */
			}
			else
			{
				if (info2.isDirectory())
					return -1;
			}
			return info1.getName().compareToIgnoreCase(info2.getName());
		}
		return 0;
	}
}
