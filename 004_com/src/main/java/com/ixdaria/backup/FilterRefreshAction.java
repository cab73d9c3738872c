/*
 * Timer callback that reloads the first page of its RestoreFilterPanel owner.
 */
package com.ixdaria.backup;

class FilterRefreshAction extends TimerAction
{
	private final RestoreFilterPanel owner;
	
	FilterRefreshAction(RestoreFilterPanel owner)
	{        
		this.owner = owner;
	}
	
	public final void onTimer()
	{  
		owner.loadFirstPage();
	}
}
