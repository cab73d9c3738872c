/*
 * Mutable holder for three ints with value-based equals, hashCode and clone.
 */
package com.ixdaria.backup;

public class IntTriple
{
	private int first;
	private int second;
	private int third;

	public IntTriple()
	{
	}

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

	public final boolean equals(Object obj)
	{
		// instanceof already rejects null, and it also accepts subclasses.
		if ((obj != null) && (obj instanceof IntTriple))
		{
			IntTriple it = (IntTriple) obj;
			return (first == it.getFirst()) && (second == it.getSecond())
				&& (third == it.getThird());
		}

		return false;
	}

	public final int hashCode()
	{
		// Polynomial hash over the fields in order. For example, (1, 2, 3) gives (1*31+2)*31+3 =
		// 1026, so the same values in another order usually hash differently.
		return (first * 31 + second) * 31 + third;
	}

	public final Object clone()
	{
		return new IntTriple(first, second, third);
	}
}
