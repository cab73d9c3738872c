package com.ixdaria.obc;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Tracks an opened backup set, its open count and the backup jobs using it.
 */
class OpenedBfs
{
	// --Constants-------------------------------------------
	private final static long EXPIRE = 20000;

	// --Members---------------------------------------------
	private ArrayList jobNames = null;

	private Thread ownerThread;

	private BackupSetBasic backupSet;

	private long lastActivity;

	private int openCount = 0;

	// --Constructor-----------------------------------------
	/**
	 * Create an opened BFS tracker.
	 */
	public OpenedBfs(BackupSetBasic backupSet, Thread ownerThread)
	{
		jobNames = new ArrayList(4);
		this.lastActivity = System.currentTimeMillis();
		this.backupSet = backupSet;
		this.ownerThread = ownerThread;
	}

	// --Other methods---------------------------------------
	/**
	 * Check whether the bfs is expired.
	 */
	public final boolean isExpired()
	{
		// Expired once more than EXPIRE (20000 ms) has passed since lastActivity, e.g. activity at
		// T is expired after T + 20000.
		return lastActivity < System.currentTimeMillis() - EXPIRE;
	}

	/**
	 * Check whether the tracker is idle based on the open count and a list of backup jobs. If
	 * the list is not empty, the backup set must also be inactive.
	 */
	public final boolean isIdle()
	{
		// Idle needs an open count of zero or less, and either no job names or an inactive backup
		// set.
		boolean isClosed = (openCount <= 0);
		boolean jobDone = (jobNames.size() <= 0 || !backupSet.isActive());

		return isClosed && jobDone;
	}

	public final String toString()
	{
		String jobs = "";
		String jobName;
		Iterator jobIt = jobNames.iterator();
		while (jobIt.hasNext())
		{
			if (!"".equals(jobs)) jobs += ",";
			jobName = (String) jobIt.next();
			jobs += jobName;
		}

		String format = "(OpenedBFS@{0} BackupSetHome=''{1}'' iTightRef={2} sActiveBackupJobs={3} isActive={4})";

		// iTightRef shows openCount, and the jobs are joined with commas.
		return MessageFormat.format(format, Integer.toHexString(hashCode()), backupSet.getBackupSetHome().getPath(), new Integer(openCount), jobs, new Boolean(backupSet.isActive()));
	}

	// --Accessors-------------------------------------------
	static final BackupSetBasic getBackupSet(OpenedBfs bfs)
	{
		return bfs.backupSet;
	}

	static final long setLastActivity(OpenedBfs bfs, long lastActivity)
	{
		bfs.lastActivity = lastActivity;
		return lastActivity;
	}

	static final int incrementOpenCount(OpenedBfs bfs)
	{
		// Post-increment returns the count before the change, e.g. 0 is returned and the count
		// becomes 1; decrementOpenCount works the same way.
		return bfs.openCount++;
	}

	static final ArrayList getJobNames(OpenedBfs bfs)
	{
		// Returns the list itself, so callers change the tracker's jobs directly.
		return bfs.jobNames;
	}

	static final Thread getOwnerThread(OpenedBfs bfs)
	{
		return bfs.ownerThread;
	}

	static final Thread setOwnerThread(OpenedBfs bfs, Thread ownerThread)
	{
		bfs.ownerThread = ownerThread;
		return ownerThread;
	}

	static final int getOpenCount(OpenedBfs bfs)
	{
		return bfs.openCount;
	}

	static final int decrementOpenCount(OpenedBfs bfs)
	{
		return bfs.openCount--;
	}
}
