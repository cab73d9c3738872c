/*
 * Sets the owning LocalFileTree's cancelled flag on each file start, end, skip or error event;
 * other log events are left to LogEventAdapter.
 */
package com.ixdaria.backup;

public class DirtyFlagListener extends LogEventAdapter 
{
	private final LocalFileTree owner;
	
	public DirtyFlagListener(LocalFileTree owner)
	{    
		this.owner = owner;
	}
	
	public final void onFileStart(ValueEvent evt)
	{
		owner.cancelled = true;
	}
	
	public final void onFileEnd(ValueEvent evt)
	{
		owner.cancelled = true;
	}
	
	public final void onFileSkipped(ValueEvent evt)
	{
		owner.cancelled = true;
	}
	
	public final void onFileError(ValueEvent evt)
	{
		owner.cancelled = true;
	}
}
