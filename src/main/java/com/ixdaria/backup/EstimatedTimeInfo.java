package com.ixdaria.backup;

/**
 * The value of an estimated-time-left event: the seconds and the bytes left.
 */
public class EstimatedTimeInfo
{
	public long timeLeft;

	public long sizeLeft;
}
