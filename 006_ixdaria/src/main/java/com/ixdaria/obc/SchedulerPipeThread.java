package com.ixdaria.obc;

/**
 * State pipe thread.
 *
 */
class SchedulerPipeThread extends Thread
{
	private final SchedulerHost host;

	/**
	 * Construct.
	 *
	 * @param host SchedulerHost instance
	 * @param name thread name
	 */
	SchedulerPipeThread(SchedulerHost host, String name)
	{
		super(name);
		this.host = host;
	}

	/**
	 * Thread method.
	 * 
	 * Send pipe message every 10 seconds.
	 * 
	 */
	public void run()
	{
		// The flags are checked once per cycle, so stopping can take up to about ten seconds to
		// take effect.
		while (!this.host.cancelled && !this.host.stopped)
		{
			// The mode is re-read on every cycle, so the message sent follows any change to
			// SCHEDULER_MODE.
			if (SchedulerHost.SCHEDULER_MODE)
			{
				this.host.pipe.sendPipe(this.host.pipePath, "SCHEDULER");
			}
			else
			{
				this.host.pipe.sendPipe(this.host.pipePath, "UI");
			}

			try
			{
				// An interrupt is swallowed here and does not end the loop. Only the cancelled and
				// stopped flags end it.
				Thread.sleep(10000L);
			}
			catch (Exception e)
			{ /* do nothing */
			}
		}
	}
}
