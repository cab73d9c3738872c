package com.ixdaria.obc;

import java.util.Comparator;

class ReverseNameComparator implements Comparator
{
	/**
	 * Orders BackupFile entries by getLastTime, newest text first, ignoring case. A null argument
	 * ties with anything.
	 */
	public final int compare(Object a_oFirst, Object a_oSecond)
	{
		// if any of the parameter is null, return 0
		//
		if (a_oFirst == null || a_oSecond == null)
			return 0;

		BackupFile fileFile1 = (BackupFile) a_oFirst;
		BackupFile fileFile2 = (BackupFile) a_oSecond;
		String sTime1 = fileFile1.getLastTime();
		String sTime2 = fileFile2.getLastTime();

		// Sort by last modified time
		//
		return sTime2.compareToIgnoreCase(sTime1);
	}

}
