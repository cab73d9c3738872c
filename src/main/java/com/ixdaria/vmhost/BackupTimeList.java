package com.ixdaria.vmhost;

import java.util.ArrayList;

/**
 * The jobs of a backup set on one date, each a BackupTime.
 */
public class BackupTimeList extends ArrayList
{
	private final int increment;

	public BackupTimeList(int initialCapacity, int increment)
	{
		super(initialCapacity);
		this.increment = increment;
	}

	public void addTime(String job, String time)
	{
		add(new BackupTime(job, time));
	}
}
