/*
 * Mutable holder of three ints that compares and hashes by value.
 */
package com.ixdaria.obc;

public class IntTriple
{
	private int first;
	private int second;
	private int third;

	public IntTriple() { }

	public IntTriple(int first, int second, int third)
	{
		this.first = first;
		this.second = second;
		this.third = third;
	}
	
	public final void setFirst(int first)
	{
		this.first = first;
	}
	
	public final int getFirst()
	{
		return first;
	}
	
	public final void setSecond(int second)
	{
		this.second = second;
	}
	
	public final int getSecond()
	{
		return second;
	}
	
	public final void setThird(int third)
	{
		this.third = third;
	}
	
	public final int getThird()
	{
		return third;
	}

	/**
	 * Equal only when all three values match; null fails the instanceof test.
	 */
	public final boolean equals(Object object)
	{
		if (object != null && object instanceof IntTriple)
		{
			IntTriple another = (IntTriple) object;
			
			return first == another.getFirst() && second == another.getSecond() && third == another.getThird();
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Base-31 mix: (1, 2, 3) gives (31 + 2) * 31 + 3 = 1026; large values wrap on overflow.
	 */
	public final int hashCode()
	{
		return (first * 31 + second) * 31 + third;
	}
	
	/**
	 * Builds a new instance directly rather than calling super.clone.
	 */
	public final Object clone()
	{
		return new IntTriple(first, second, third);
	}
}
