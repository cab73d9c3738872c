package com.ixdaria.encryptedio;

import java.util.LinkedList;

/**
 * A BackupLimiter that is ready while it holds fewer requests than its limit; a limit of 0 or
 * less means no limit. Safe to share between threads.
 */
public class RateLimiterImpl implements BackupLimiter
{
	private final LinkedList queue = new LinkedList();
	private final int limit;

	public RateLimiterImpl(int limit)
	{
		this.limit = limit;
	}

	public synchronized void put(Object request)
	{
		queue.addLast(request);
	}

	public void submit(Object request)
	{
		put(request);
	}

	public synchronized Object poll()
	{
		return queue.isEmpty() ? null : queue.removeFirst();
	}

	public synchronized boolean isEmpty()
	{
		return queue.isEmpty();
	}

	public synchronized boolean isReady()
	{
		return limit <= 0 || queue.size() < limit;
	}
}
