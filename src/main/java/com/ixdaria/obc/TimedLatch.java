package com.ixdaria.obc;

/**
 * A wait that ends when its time has passed or when another thread releases it. The waiting
 * itself is done by Sleeper; sleep, wakeUp and cancel are the names some callers use for
 * await and release.
 */
public class TimedLatch extends Sleeper
{
	public final void sleep(long time)
	{
		await(time);
	}

	public final void wakeUp()
	{
		release();
	}

	public final void cancel()
	{
		release();
	}
}
