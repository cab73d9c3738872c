package com.ixdaria.backup;

/**
 * A limit on the transfer rate: throttle is told the bytes sent and waits as long as the limit
 * asks.
 */
abstract class ThrottleBase
{
	protected static final boolean debug = DebugConfig.debugEnabled;

	public abstract void setLimit(long bitsPerSec);

	public abstract boolean isLimited();

	public abstract void throttle(int transmitted);
}
