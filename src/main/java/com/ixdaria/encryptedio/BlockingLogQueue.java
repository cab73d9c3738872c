package com.ixdaria.encryptedio;

/**
 * A BackupLimiter without a limit, for queued log entries.
 */
public class BlockingLogQueue extends RateLimiterImpl
{
	public BlockingLogQueue()
	{
		super(0);
	}
}
