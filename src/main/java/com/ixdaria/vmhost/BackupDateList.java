package com.ixdaria.vmhost;

import java.util.ArrayList;

/**
 * The dates of a backup set's jobs, each a BackupDate.
 */
public class BackupDateList extends ArrayList
{
	private final int increment;

	public BackupDateList(int initialCapacity, int increment)
	{
		super(initialCapacity);
		this.increment = increment;
	}

	public void addDate(String date)
	{
		add(new BackupDate(date));
	}
}
