package com.ixdaria.vmhost;

/**
 * A backup job of a set: its job name (yyyy-MM-dd-HH-mm-ss, or "Current") and its time of day
 * (HH-mm-ss).
 */
public class BackupTime
{
	private final String job;

	private final String time;

	public BackupTime(String job, String time)
	{
		this.job = job;
		this.time = time;
	}

	public String getJob()
	{
		return job;
	}

	public String getTime()
	{
		return time;
	}

	public String toString()
	{
		return time;
	}
}
