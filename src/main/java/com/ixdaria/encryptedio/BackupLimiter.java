package com.ixdaria.encryptedio;

/**
 * The queue between the code that makes upload requests and the dispatcher that sends them:
 * requests go in at the tail, come out at the head, and the producer waits while it is not ready.
 */
public interface BackupLimiter
{
	void put(Object request);

	/** Same as put. */
	void submit(Object request);

	/** The request at the head, taken off the queue, or null when there is none. */
	Object poll();

	boolean isEmpty();

	/** Whether the queue takes another request without going over its limit. */
	boolean isReady();
}
