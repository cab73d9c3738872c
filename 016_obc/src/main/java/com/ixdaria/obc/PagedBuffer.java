/*
 * LockMap built with size 4096 by default; isFull always returns false.
 */
package com.ixdaria.obc;

public class PagedBuffer extends LockMap
{
	public PagedBuffer()
	{
		this(4096);
	}

	public PagedBuffer(int size)
	{
		super(size);
	}

	public final synchronized boolean isFull()
	{
		return (false);
	}
}
