package com.ixdaria.encryptedio;

/**
 * Identifies one backup run towards the server: the run id sent with the start and end
 * requests, and a counter that gives each upload of the run its own number.
 */
public class BackupDestination
{
	private static int lastRunId = 0;

	private final int runId;

	private int sequenceNumber = 0;

	public BackupDestination()
	{
		this.runId = newRunId();
	}

	/**
	 * Run ids follow the clock in seconds and never repeat within this process.
	 */
	private static synchronized int newRunId()
	{
		int now = (int) (System.currentTimeMillis() / 1000L);
		lastRunId = Math.max(lastRunId + 1, now);
		return lastRunId;
	}

	public int getId()
	{
		return runId;
	}

	public int getRunId()
	{
		return runId;
	}

	public int getJobId()
	{
		return runId;
	}

	public int getDestinationID()
	{
		return runId;
	}

	public int getSequence()
	{
		return runId;
	}

	/**
	 * Returns the next number of the run: 1, 2, 3 ...
	 */
	public synchronized int getSequenceNumber()
	{
		return ++sequenceNumber;
	}

	public int nextId()
	{
		return getSequenceNumber();
	}
}
