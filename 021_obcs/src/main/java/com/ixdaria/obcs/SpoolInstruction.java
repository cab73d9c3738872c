/*
 * Carries a timestamp and destination and lets one thread block in awaitCompletion until another
 * calls complete. The while loop around wait re-checks done, so a wakeup before complete() sets it
 * sends the thread back to waiting.
 */
package com.ixdaria.obcs;

class SpoolInstruction
{
	private Object lock;
	public boolean done;

	private String action;
	private String timestamp;
	private String destination;

	private final DBBSetScheduler owner;

	public SpoolInstruction(DBBSetScheduler owner, String action, String timestamp, String destination)
	{
		this.owner = owner;
		lock = new Object();
		done = false;

		this.action = action;
		this.timestamp = timestamp;
		this.destination = destination;
	}

	public void complete()
	{
		synchronized (lock)
		{
			done = true;
			lock.notify();
		}
	}

	public void awaitCompletion() throws InterruptedException
	{
		synchronized (lock)
		{
			while (!done)
				lock.wait();
		}
	}

	public String getDestination()
	{ return destination; }

	public String getTimestamp()
	{ return timestamp; }
}
