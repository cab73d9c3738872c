package com.ixdaria.vmbackup;

/**
 * The type of a value ValueStreamCodec writes, saved as its ordinal in the byte before the value,
 * so new types go at the end.
 */
public enum ValueType
{
	Null, Boolean, Byte, Char, Double, Float, Long, Integer, Short, String;

	/** The type saved as ordinal; an ordinal out of range throws ArrayIndexOutOfBoundsException. */
	public static ValueType fromOrdinal(short ordinal)
	{
		return values()[ordinal];
	}
}
