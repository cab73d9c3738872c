/*
 * A button tied to a SearchFilterPanel: any mouse event passed to handleMouse refreshes that
 * panel.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class IconActionButton extends IconButton3
{
	private final SearchFilterPanel owner;
	
	IconActionButton(SearchFilterPanel owner, String text, Icon icon)
	{
		super(text, icon);
		
		this.owner = owner;
	}

	public final void handleMouse(MouseEvent me)
	{
		owner.refresh();
	}
}
