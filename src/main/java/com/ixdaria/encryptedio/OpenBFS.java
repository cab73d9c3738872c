package com.ixdaria.encryptedio;

import java.util.ArrayList;

/**
 * A backup file system a ResourceMonitor keeps open: the threads using it, the one writing to it,
 * the jobs it is open for and when it was last committed.
 */
class OpenBFS
{
	/** The time after which a file system in use is committed again. */
	private static final long COMMIT_INTERVAL = 60 * 1000L;

	BackupFileSystem2 bfs;

	Thread writer;

	int userCount = 0;

	ArrayList backupJobs = new ArrayList();

	long lastCommitTime = System.currentTimeMillis();

	OpenBFS(BackupFileSystem2 bfs, Thread writer)
	{
		this.bfs = bfs;
		this.writer = writer;
	}

	boolean needsCommit()
	{
		return System.currentTimeMillis() - lastCommitTime >= COMMIT_INTERVAL;
	}

	/** Nobody uses it: the last release closes it, so its index is committed before the job ends. */
	boolean isCloseable()
	{
		return userCount <= 0;
	}

	public String toString()
	{
		return "OpenBFS[" + bfs + ", users=" + userCount + ", writer=" + writer + ", jobs=" + backupJobs + "]";
	}
}
