package com.ixdaria.obcs;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Counts down the backup window of one job. When the time is up before the job released the
 * Signal, the job is asked to stop through the set's stop file.
 */
public class BackupTimeoutThread extends Thread
{
	private final BSetScheduler owner;
	private long timeoutMillis;
	private com.ixdaria.obc.Sleeper complete;

	public BackupTimeoutThread(BSetScheduler owner, long timeoutMillis, com.ixdaria.obc.Sleeper complete)
	{
		super();
		this.owner = owner;
		this.timeoutMillis = timeoutMillis;
		this.complete = complete;
	}

	public void run()
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		complete.await(timeoutMillis);
		boolean timedOut = System.currentTimeMillis() >= end;

		synchronized (owner.hmStopper)
		{
			for (Iterator it = owner.hmStopper.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry entry = (Map.Entry) it.next();

				if (complete.equals(entry.getValue()))
				{
					if (BSetScheduler.debug)
					{ System.out.println("hmStopper remove " + entry.getKey()); }

					it.remove();
					break;
				}
			}
		}

		if (timedOut)
		{
			try
			{
				owner.logInfo("Backup window is over. Stopping backup ...", "BackupTimeoutThread.run");
				owner.runStatus.setStop("SCHEDULER");
			}
			catch (IOException e)
			{ owner.logError("Unable to stop backup. Reason='" + e.getMessage() + "'", "BackupTimeoutThread.run"); }
		}
	}
}
