package com.ixdaria.obc;

/**
 * Takes in one byte at a time.
 */
public interface ByteUpdater
{
	public void update(byte b);
}
