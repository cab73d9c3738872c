package com.ixdaria.vmhost;

/**
 * Hands out increasing ids, starting after the given one; safe for several threads.
 */
public class IdGenerator
{
	private int last;

	public IdGenerator()
	{
		this(0);
	}

	public IdGenerator(int last)
	{
		this.last = last;
	}

	public synchronized int next()
	{
		return ++last;
	}
}
