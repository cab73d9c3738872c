package com.ixdaria.backup;

import java.util.ArrayList;

/**
 * The log files a LogRoller opens ahead of time: the open streams and their file names (parallel
 * lists) and how many of them wait to be taken, all guarded by lock.
 */
class RollingLogQueue
{
	final Object lock = new Object();

	int pendingCount = 0;

	final ArrayList streams = new ArrayList();

	final ArrayList fileNames = new ArrayList();
}
