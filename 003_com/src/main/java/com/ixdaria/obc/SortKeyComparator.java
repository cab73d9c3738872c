/*
 * Orders strings by the number BackupVolumeSet.incrementNumberOf gives each for the owning volume
 * set, smallest first.
 */
package com.ixdaria.obc;

import java.util.Comparator;

public class SortKeyComparator implements Comparator
{
	private final BackupVolumeSet owner;

	public SortKeyComparator(BackupVolumeSet a_bvs)
	{
		owner = a_bvs;
	}

	public final int compare(Object a_oFirst, Object a_oSecond)
	{
		String sFirst = (String) a_oFirst;
		String sSecond = (String) a_oSecond;

		// For example, numbers 3 and 7 give -4, so the first string sorts before the second.
		return BackupVolumeSet.incrementNumberOf(owner, sFirst) - BackupVolumeSet.incrementNumberOf(owner, sSecond);

	} // public final int compare(Object a_oFirst, Object a_oSecond)

} // class SortKeyComparator
