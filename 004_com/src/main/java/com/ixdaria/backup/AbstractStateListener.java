package com.ixdaria.backup;

/**
 * Both callbacks do nothing, so subclasses override only the ones they need.
 */
public abstract class AbstractStateListener implements EventListener2
{
	public void onChangeBegin(ChangeEvent evt) 
	{
		
	}
	
	public void onChangeEnd(ChangeEvent evt) 
	{
		
	}
}
