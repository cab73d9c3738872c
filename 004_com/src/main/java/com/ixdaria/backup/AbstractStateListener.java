/*
 * Supplies empty begin and end change handlers so EventListener2 implementers override only those
 * they need.
 */
package com.ixdaria.backup;

public abstract class AbstractStateListener implements EventListener2
{
	public void onChangeBegin(ValueEvent evt) 
	{
		
	}
	
	public void onChangeEnd(ValueEvent evt) 
	{
		
	}
}
