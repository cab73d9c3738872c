package com.ixdaria.obc;

/**
 * Holds a transfer to a rate in bits per second (0 for no limit); see RateLimit.
 */
public abstract class Throttle
{
	/** Set with -Dcom.ixdaria.debug=true: the waits are printed. */
	protected static final boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.debug"));

	/** An unlimited throttle. */
	public static Throttle create()
	{
		return new RateLimit();
	}

	public abstract void delay(long bitsPerSecond);

	public abstract boolean shouldThrottle();

	/** Waits as long as the size more bytes need to stay within the rate. */
	public abstract void setLimit(int size);
}
