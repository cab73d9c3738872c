/*
 * Runs a subclass's doAction2 repeatedly on whatever thread executes run, sleeping a fixed period
 * between calls, and lets another thread stop it. run holds runLock for its whole life, calls the
 * preStart2 hook, publishes started through stateLock, then loops: it sleeps on the shared Sleeper
 * and calls doAction2 after each wake. stop sets stopRequested and calls wakeUp on that Sleeper,
 * so run performs one last doAction2 and postStop2 and then sets stopped; stop polls for that,
 * interrupts the thread once its timeout runs out, and finally blocks on runLock until run has
 * left. Debug traces print only when the system property com.ixdaria.afc.util.PeriodicAction.debug
 * is "true", in any letter case.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.Sleeper;

import java.text.MessageFormat;

public abstract class PeriodicAction implements Runnable
{
	/**
	 * Read once when the class loads, so setting the property later has no effect.
	 */
	private static final boolean debugLogging = "true".equalsIgnoreCase(System
			.getProperty("com.ixdaria.afc.util.PeriodicAction.debug"));

	// State synchronization objects
	private Object stateLock = new Object();

	/**
	 * Serializes concurrent stop calls; a second caller waits for the first to finish and then
	 * returns at once if stopped was set by then.
	 */
	private Object stopLock = new Object();

	/**
	 * Held by run from start to end; stop locks it last, so stop cannot return while run is still
	 * inside its loop.
	 */
	private Object runLock = new Object();

	// The state of the thread
	private boolean started = false;

	/**
	 * Both flags are volatile because one thread writes them and the other polls them without
	 * holding a lock.
	 */
	private volatile boolean stopped = false;

	private volatile boolean stopRequested = false;

	// Used to wait for a period of time
	private Sleeper sleeper = new Sleeper();

	// The amount of time the process will sleep
	private long periodMillis;

	// The amount of time the stop will wait for this thread to stop gracefully
	private long stopTimeoutMillis;

	/**
	 * Set by run to the thread executing it; it stays null until then, which the debug traces and
	 * the interrupt step both check.
	 */
	private Thread thread;

	public PeriodicAction(long periodMillis)
	{
		// Uses a default stop timeout of 10000 ms.
		this(periodMillis, 10000);
	}

	public PeriodicAction(long periodMillis, long stopTimeoutMillis)
	{
		this.periodMillis = periodMillis;
		this.stopTimeoutMillis = stopTimeoutMillis;
		resetState();
	}

	public final void run()
	{
		synchronized (runLock)
		{

			thread = Thread.currentThread();

			if (debugLogging)
				System.out.println(MessageFormat
						.format(
								"{0}[PeriodicAction.run] Thread=''{1}'' Started",
								new Object[]
								{ DateFormatter.getTimestamp(), thread.getName() }));

			// Clears the flags left by an earlier run, so the same instance can run again after a
			// stop. stop waits up to 15 s for started before it sets stopRequested, which keeps
			// this reset from wiping a request made during startup.
			resetState();

			if (debugLogging)
				System.out.println(MessageFormat
						.format(
								"{0}[PeriodicAction.run] Thread=''{1}'' Running init() ...",
								new Object[]
								{ DateFormatter.getTimestamp(), thread.getName() }));

			init2();

			if (debugLogging)
				System.out
						.println(MessageFormat
								.format(
										"{0}[PeriodicAction.run] Thread=''{1}'' Running init() ... Completed",
										new Object[]
										{ DateFormatter.getTimestamp(), thread.getName() }));

			if (debugLogging)
				System.out
						.println(MessageFormat
								.format(
										"{0}[PeriodicAction.run] Thread=''{1}'' Running preStart() ...",
										new Object[]
										{ DateFormatter.getTimestamp(), thread.getName() }));

			preStart2();

			if (debugLogging)
				System.out

						.println(MessageFormat
								.format(
										"{0}[PeriodicAction.run] Thread=''{1}'' Running preStart() ... Completed",
										new Object[]
										{ DateFormatter.getTimestamp(), thread.getName() }));

			// Publishing started wakes a stop call that is blocked in stateLock.wait waiting for
			// the worker to come up.
			synchronized (stateLock)
			{
				started = true;
				stateLock.notifyAll();
			}

			do
			{
				// A one-minute period is aligned to the clock. The sleep is the time left until
				// the next minute boundary, rounded up to whole seconds and always at least one
				// millisecond longer. Example: with 12345 ms into the minute, 60000 - 12345 =
				// 47655, plus 1000 - 655 = 48000. At exactly 0 ms the sleep is 60000 + 1000 =
				// 61000.
				if (this.periodMillis == 60 * 1000L)
				{
					long sleepMillis = 1 * 60 * 1000L
							- System.currentTimeMillis() % (1 * 60 * 1000L);
					sleepMillis = sleepMillis
							+ (1 * 1000L - sleepMillis % (1 * 1000L));

					if (debugLogging)
						System.out
								.println(MessageFormat
										.format(
												"{0}[PeriodicAction.run] Thread=''{1}'' Sleeping for {2}ms ...",
												new Object[]
												{ DateFormatter.getTimestamp(),
														thread.getName(),
														Long.toString(sleepMillis) }));
					sleeper.sleep(sleepMillis);
				}
				else
				{
					if (debugLogging)
						System.out
								.println(MessageFormat
										.format(
												"{0}[PeriodicAction.run] Thread=''{1}'' Sleeping for {2}ms ...",
												new Object[]
												{ DateFormatter.getTimestamp(), thread.getName(), Long.toString(periodMillis) }));
					sleeper.sleep(periodMillis);
				}

				// Checked after every wake, so a stop causes exactly one more doAction2, then
				// postStop2, before the loop ends.
				if (stopRequested)
				{
					if (debugLogging)
						System.out
								.println(MessageFormat
										.format(
												"{0}[PeriodicAction.run] Thread=''{1}'' Running the last doAction() ...",
												new Object[]
												{ DateFormatter.getTimestamp(), thread.getName() }));
					doAction2();

					if (debugLogging)
						System.out
								.println(MessageFormat
										.format(
												"{0}[PeriodicAction.run] Thread=''{1}'' Running the postStop() ...",
												new Object[]
												{ DateFormatter.getTimestamp(), thread.getName() }));
					postStop2();

					if (debugLogging)
						System.out
								.println(MessageFormat
										.format(
												"{0}[PeriodicAction.run] Thread=''{1}'' Running postStop() ... Completed",
												new Object[]
												{ DateFormatter.getTimestamp(), thread.getName() }));
					// stopped is set only after postStop2 returns, so stop's polling sees the
					// final hooks as finished.
					stopped = true;
					break;
				}
				else
				{
					if (debugLogging)
						System.out
								.println(MessageFormat
										.format(
												"{0}[PeriodicAction.run] Thread=''{1}'' Calling doAction() from weakup ...",
												new Object[]
												{ DateFormatter.getTimestamp(), thread.getName() }));
					doAction2();
				}
			}
			while (true);
		}
		if (debugLogging)
			System.out.println(MessageFormat.format(
					"{0}[PeriodicAction.run] Thread=''{1}'' Ended",
					new Object[]
					{ DateFormatter.getTimestamp(), thread.getName() }));

	}

	public void stop()
	{
		if (debugLogging)
			System.out.println(MessageFormat.format(
					"{0}[PeriodicAction.stop] Thread=''{1}'' Started",
					new Object[]
					{ DateFormatter.getTimestamp(), thread == null ? "Not started" : thread.getName() }));

		boolean interrupted = false;
		synchronized (stopLock)
		{
			// A stop arriving after run has already finished returns immediately.
			if (stopped)
				return;
			synchronized (stateLock)
			{
				// If run has not yet published started, waits up to 15000 ms for its notify; an
				// interrupt during that wait is remembered and raised again on this thread at the
				// end.
				if (!started)
				{
					try
					{
						stateLock.wait(15000);
					}
					catch (InterruptedException ex)
					{
						ex.printStackTrace();
						interrupted = true;
					}
				}
				started = false;
			}
			if (debugLogging)
				System.out
						.println(MessageFormat
								.format(
										"{0}[PeriodicAction.stop] Waiting at most {2}ms for thread=''{1}'' to end ...",
										new Object[]
										{ DateFormatter.getTimestamp(),
												thread == null ? "Not started" : thread.getName(),
												Long.toString(stopTimeoutMillis) }));

			// stopRequested is set before wakeUp, so run sees the request as soon as it wakes.
			stopRequested = true;
			sleeper.wakeUp();

			// Polls every 500 ms. With the default 10000 ms timeout, waitFor takes the values
			// 10000, 9500 down to 0, which gives 21 sleeps (about 10.5 s) before it reaches -500
			// and the thread is interrupted. If run never started, thread is null and the loop
			// just ends.
			for (long waitFor = this.stopTimeoutMillis; !stopped; waitFor -= 500)
			{
				if (waitFor < 0)
				{
					if (debugLogging)
						System.out
								.println(MessageFormat
										.format(
												"{0}[PeriodicAction.stop] Thread=''{1}'' doesn't terminate gracefully. Interrupting this thread by calling Thread.interrupt() ....",
												new Object[]
												{ DateFormatter.getTimestamp(),
														thread == null ? "Not started" : thread.getName(),
														Long.toString(stopTimeoutMillis) }));
					if (thread != null)
						thread.interrupt();
					break;
				}
				else
				{
					new Sleeper().sleep(500);
				}
			}

			if (debugLogging && !stopped)
				System.out.println(MessageFormat.format(
						"{0}[PeriodicAction.stop] Waiting again for thread=''{1}'' to end ...",
						new Object[]
						{ DateFormatter.getTimestamp(), thread == null ? "Not started" : thread.getName() }));

			// waits until run() has released its lock
			synchronized (runLock)
			{
			}
		}
		// Restores the interrupt status that the 15-second wait swallowed.
		if (interrupted)
			Thread.currentThread().interrupt();

		if (debugLogging)
			System.out.println(MessageFormat.format(
					"{0}[PeriodicAction.stop] Thread=''{1}'' Ended",
					new Object[]
					{ DateFormatter.getTimestamp(), thread == null ? "Not started" : thread.getName() }));
	}

	/**
	 * Called after every sleep, including one final call after a stop request.
	 */
	protected abstract void doAction2();

	/**
	 * run calls this before preStart2; because it is final and empty, subclasses cannot add work
	 * at this step.
	 */
	protected final void init2()
	{
	}

	/**
	 * Runs on the worker thread before started is published, so a stop waiting for startup waits
	 * on this hook for up to 15 s.
	 */
	protected void preStart2()
	{
	}

	/**
	 * Runs once, after the final doAction2 and before stopped is set.
	 */
	protected void postStop2()
	{
	}

	/**
	 * Also calls reset on the shared sleeper; it runs from the constructor and again at the start
	 * of each run.
	 */
	private final void resetState()
	{
		started = false;
		stopped = false;
		stopRequested = false;
		sleeper.reset();
	}

}
