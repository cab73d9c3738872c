package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.JobContext;

import java.util.Calendar;

/**
 * Manage timing control on VDDK validation related operation.
 */
public class VddkCheckTimer
{
	/**
	 * Both are in milliseconds and shared by all timers: 10 * 1000 = 10,000 ms and 6 * 60 * 60 *
	 * 1000 = 21,600,000 ms.
	 */
	public static long retryDelay = 10 * 1000L;            // try again within 10 seconds
	public static long maxWait = 6 * 60 * 60 * 1000L;      // wait for a maxima of 6 hours

	public static VddkCheckTimer create(Object target, String name)
	{
		return new VddkCheckTimer(target, name);
	}

	private Object target = null;                          // object to be taken care of
	private String name = null;                            // name passed to the check worker
	private VddkCheckWorker worker = null;                 // running check worker
	private long retryAt = 0L;                             // when to try next time
	private long expireAt = 0L;                            // expiry time for working check

	/**
	 * A null or empty name is replaced by the current time in the log date format.
	 */
	private VddkCheckTimer(Object target, String name)
	{
		this.target = target;
		if (name == null || "".equals(name))
		{
			Calendar now = Calendar.getInstance();
			name = LogFlags.DATE_FORMAT.format(now.getTime());
		}
		this.name = name;
	}

	public Object getTarget()
	{
		return this.target;
	}

	public void scheduleRetry(long timeout)
	{
		retryAt = System.currentTimeMillis() + timeout;
	}

	/**
	 * Due at once when no retry has been scheduled, since retryAt starts at 0.
	 */
	public boolean isRetryDue()
	{
		long now = System.currentTimeMillis();
		return (now >= retryAt);
	}

	/**
	 * Only the first call sets the deadline, so later retries cannot extend the total wait.
	 */
	public void setExpiryIfUnset(long timeout)
	{
		if (expireAt <= 0L)
		{
			expireAt = System.currentTimeMillis() + timeout;
		}
	}

	/**
	 * Never expires while no deadline is set.
	 */
	public boolean isExpired()
	{
		if (expireAt > 0)
		{
			long now = System.currentTimeMillis();
			return (now >= expireAt);
		}
		else
			return false;
	}

	/**
	 * Returns false when the worker was stopped right after it started.
	 */
	public boolean startCheck(JobContext ctxt, String type, BackupSetEvent e)
	{
		worker = startWorker(ctxt, type, e, name);
		return (worker != null);
	}

	/**
	 * Stops any worker and clears both times so the timer can be used again.
	 */
	public void reset()
	{
		if (worker != null)
		{
			stopWorker(worker);
			worker = null;
		}

		retryAt = 0L;
		expireAt = 0L;
	}

	private VddkCheckWorker startWorker(JobContext ctxt, String type, BackupSetEvent e, String name)
	{
		VddkCheckWorker retVal = null;

		retVal = new VddkCheckWorker(ctxt, type, e, name);
		retVal.start();
		// If shouldStop holds right after start, the worker is terminated and null is returned,
		// which lets the caller retry.
		if (BackupCommand.shouldStop(retVal, new UploadBase()))
		{
			// do worker finalization
			stopWorker(retVal);
			retVal = null;
		}
		return retVal;
	}

	private void stopWorker(VddkCheckWorker w)
	{
		if (w != null)
			w.terminate();
	}
}
