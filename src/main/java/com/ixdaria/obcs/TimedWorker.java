/*
 * Calls refresh once, then repeats dispatchDueTask followed by a wait of one period until stop
 * sets the flag.
 */
package com.ixdaria.obcs;

/**
 * Runs dispatchDueTask once a period until stopped; refresh() runs first.
 */
public abstract class TimedWorker implements Runnable
{
	private long period;
	private boolean stopped = false;
	private com.ixdaria.obc.Sleeper ticker = new com.ixdaria.obc.Sleeper();

	public TimedWorker(long period)
	{
		this.period = period;
	}

	public void run()
	{
		refresh();

		// The flag is checked only between runs, so a task in progress finishes before the loop
		// ends.
		while (!stopped)
		{
			dispatchDueTask();
			ticker.await(period);
		}
	}

	public void refresh()
	{ }

	public abstract void dispatchDueTask();

	public void stop()
	{
		stopped = true;
		ticker.release();
	}
}
