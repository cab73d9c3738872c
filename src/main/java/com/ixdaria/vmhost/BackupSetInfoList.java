package com.ixdaria.vmhost;

import java.util.ArrayList;

/**
 * The backup sets found in a decrypt source, each a BackupSetInfo.
 */
public class BackupSetInfoList extends ArrayList
{
	private final int increment;

	public BackupSetInfoList(int initialCapacity, int increment)
	{
		super(initialCapacity);
		this.increment = increment;
	}

	public void addInfo(BackupSetInfo info)
	{
		add(info);
	}
}
