package com.ixdaria.backup;

import com.ixdaria.vmhost.BackupTimeList;

/**
 * The backup jobs of a set on one date, as the restore lists them: each the job ID and the time
 * shown for it.
 */
public class TimeList extends BackupTimeList
{
	public TimeList(int initialCapacity, int increment)
	{
		super(initialCapacity, increment);
	}

	public void addTimeSlot(String job, String time)
	{
		addTime(job, time);
	}
}
