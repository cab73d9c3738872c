/*
 * Marks the owning DeltaOwner dirty, through its static setter, whenever delta information
 * arrives.
 */
package com.ixdaria.obc;

class ListenerAdapter extends EmptyEventListener 
{
	private final DeltaOwner owner;

	ListenerAdapter(DeltaOwner o)
	{
		owner = o;
	}

	public final void onDeltaInfo(PayloadEvent event)
	{
		DeltaOwner.setDirty(owner, true);
	}
}
