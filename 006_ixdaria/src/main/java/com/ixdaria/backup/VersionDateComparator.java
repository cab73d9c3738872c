package com.ixdaria.backup;

import com.ixdaria.afc.util.DateFormatter;

import java.util.Comparator;
import java.util.Date;

/**
 *	Comparator class for comparing backup file versions;
 *  "Current" sorts after the dated versions
 */
class VersionDateComparator
		implements Comparator
{

	/**
	 * Dated versions sort oldest first. "Current", in any case, sorts after every dated version.
	 * Dates are parsed as yyyy-MM-dd-HH-mm-ss, so any other non-Current text depends on
	 * DateUtil.parse.
	 */
	public int compare(Object _left, Object _right)
	{
		if (_left != null && _right != null)
		{
			BackupFile left = (BackupFile) _left;
			BackupFile right = (BackupFile) _right;
			String t1 = left.getVersion();
			String t2 = right.getVersion();
			String version = "Current";
			boolean t1Status = version.toLowerCase().equals(t1.toLowerCase());
			boolean t2Status = version.toLowerCase().equals(t2.toLowerCase());
			if (t1Status && !t2Status)
				return 1;
			else if (!t1Status && t2Status)
				return -1;
			// both strings are actual date strings at this point
			String format = "yyyy-MM-dd-HH-mm-ss";
			Date date1 = DateFormatter.parse(t1, format);
			Date date2 = DateFormatter.parse(t2, format);
			if (date2.getTime() < date1.getTime())
				return 1;
			else if (date2.getTime() == date1.getTime())
				return 0;
			else
				return -1;
		}
		return 0;
	}
}
