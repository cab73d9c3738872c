/*
 * Orders objects as Strings in natural String order and treats any pair containing a null as
 * equal; non-String arguments raise ClassCastException.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class StringComparator implements Comparator
{
	private final BackupFileScanner backupFileScanner;

	StringComparator(BackupFileScanner backupFileScanner)
	{
		this.backupFileScanner = backupFileScanner;
	}

	public final int compare(Object o1, Object o2)
	{
		if (o1 == null || o2 == null)
		{
			return 0;
		}
		else
		{
			return ((String) o1).compareTo((String) o2);
		}
	}

} // End of class StringComparator
