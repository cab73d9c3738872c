package com.ixdaria.obcs;

/**
 * Deadline of one running backup: countDown blocks until the time is up or stop() is called,
 * whichever comes first.
 */
public class Stopper
{
	private boolean stopped = false;

	public synchronized void countDown(long millis)
	{
		long end = System.currentTimeMillis() + millis;
		for (long left = millis; !stopped && left > 0; left = end - System.currentTimeMillis())
		{
			try
			{
				wait(left);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	public synchronized void stop()
	{
		stopped = true;
		notifyAll();
	}
}
