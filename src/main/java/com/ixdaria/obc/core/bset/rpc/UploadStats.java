package com.ixdaria.obc.core.bset.rpc;

/**
 * The upload requests sent in this run: how many, their bytes and the time spent sending them,
 * shared by every sender of the process.
 */
public class UploadStats
{
	private static final UploadStats instance = new UploadStats();

	private long requestCount = 0;

	private long bytes = 0;

	private long millis = 0;

	public static UploadStats getInstance()
	{
		return instance;
	}

	/**
	 * Counts one request of the given size, sent from start to finish (in milliseconds).
	 */
	public synchronized void record(long size, long start, long finish)
	{
		requestCount++;
		bytes += size;
		millis += finish - start;
	}
}
