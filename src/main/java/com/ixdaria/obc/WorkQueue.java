package com.ixdaria.obc;

/**
 * An EventPipe of backup work (blocks, records) between a producer and a dispatcher thread.
 */
public interface WorkQueue extends EventPipe
{
	/** Adds an object, waiting while the queue is full; an interrupt drops it. */
	public void add(Object item);

	/** Waits until the queue is drained. */
	public void sync();

	/** The object at the head, or null when the queue is empty; never waits. */
	public Object dequeue();

	/** Empties the queue and lets no thread wait on it any more. */
	public void stop();
}
