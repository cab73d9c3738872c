package com.ixdaria.obc;

/**
 * A file of a merged listing together with the index of the job listing it came from, so the
 * listing that gave the smallest file is the one read next.
 */
class IndexedNode
{
	private final int index;
	private final BackupFile item;

	IndexedNode(int index, BackupFile item)
	{
		this.index = index;
		this.item = item;
	}

	public final int getIndex()
	{
		return index;
	}

	public final BackupFile getItem()
	{
		return item;
	}
}
