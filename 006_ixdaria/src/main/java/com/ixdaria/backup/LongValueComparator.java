package com.ixdaria.backup;

import java.util.Comparator;

/**
 *	Comparator class for comparing digit strings
 *  created for comparing backupfile objects
 */

class LongValueComparator
		implements Comparator
{

	/**
	 * Orders ascending by the size text parsed as a long. If either argument is null the result is
	 * 0.
	 */
	public int compare(Object _left, Object _right)
	{
		if (_left != null && _right != null)
		{
			BackupFile left = (BackupFile) _left;
			BackupFile right = (BackupFile) _right;
			long t1 = Long.parseLong(left.getSizeText());
			long t2 = Long.parseLong(right.getSizeText());
			if (t2 < t1)
				return 1;
			else if (t2 > t1)
				return -1;
			else
				return 0;
		}
		return 0;
	}
}
