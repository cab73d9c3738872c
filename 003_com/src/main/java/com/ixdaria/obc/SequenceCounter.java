/*
 * Synchronized counter that returns its current value and then increments it; it starts at zero by
 * default.
 */
package com.ixdaria.obc;

public class SequenceCounter
{
	private int value;

	public SequenceCounter()
	{
		this(0);
	}

	public SequenceCounter(int a_iValue)
	{
		value = a_iValue;
	}

	public final synchronized int nextValue()
	{
		return value++;
	}

}
