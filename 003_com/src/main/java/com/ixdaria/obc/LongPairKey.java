/*
 * Key made of two longs. The owning DeltaUnit travels with the key but is left out of equality and
 * hashing.
 */
package com.ixdaria.obc;

/**
 * @hidden
 */
class LongPairKey
{
	private long first;
	private long second;
	private DeltaUnit owner;

	public LongPairKey(long first, long second, DeltaUnit owner)
	{
		this.first = first;
		this.second = second;
		this.owner = owner;
	}

	public final long getFirst()
	{
		return this.first;
	}

	public final long getSecond()
	{
		return this.second;
	}

	public final DeltaUnit getOwner()
	{
		return this.owner;
	}

	public final boolean equals(Object obj)
	{
		if (obj instanceof LongPairKey)
		{
			LongPairKey key = (LongPairKey) obj;

			// Two keys with the same pair but different owners are equal.
			return (this.first == key.first && this.second == key.second);
		}
		else
		{
			return false;
		}
	}

	public final int hashCode()
	{
		// Folds each long into an int by XORing its two halves, then combines them as 31*a+b; for
		// example, (1,2) gives 31*1+2 = 33.
		return 31 * (int) (this.first ^ (this.first >>> 32)) + (int) (this.second ^ (this.second >>> 32));
	}

	public final String toString()
	{
		return new StringBuffer().append(this.first).append(",").append(this.second).toString();
	}

}
