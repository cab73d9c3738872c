/*
 * Keeps a reference to the owning merger and overrides no listener methods.
 */
package com.ixdaria.obc;

class MergerListener extends TaskListenerAdapter
{
	final DeltaFileMerger merger;

	MergerListener(DeltaFileMerger _merger)
	{
		merger = _merger;
	}
}
