package com.ixdaria.backup;

/**
 * A sequence counter shared by the requests of a backup: each call hands out the next number,
 * so no two requests or keys get the same one.
 */
public class BackupOptions2
{
	private int next;

	public BackupOptions2()
	{
		this(0);
	}

	public BackupOptions2(int first)
	{
		next = first;
	}

	public synchronized int nextId()
	{
		return next++;
	}

	public int getSequence()
	{
		return nextId();
	}
}
