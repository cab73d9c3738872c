package com.ixdaria.backup;

/**
 * What is still to be placed while a block is written out over its chain: block units to
 * allocate and bytes to write.
 */
class ChainState
{
	public int remainingUnits;

	public long remainingBytes;

	public ChainState(int remainingUnits, long remainingBytes)
	{
		this.remainingUnits = remainingUnits;
		this.remainingBytes = remainingBytes;
	}
}
