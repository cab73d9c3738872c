/*
 * Label that shows its owner's command tool panel on any mouse event it handles.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class MouseActionLabel extends BaseLabel
{
	private final ActionPanel owner;
	
	MouseActionLabel(ActionPanel owner, String cap, Icon icon)
	{
		super(cap, icon);
		
		this.owner = owner;
	}

	public final void handleMouse(MouseEvent e)
	{
		this.owner.showCmdToolPanel();
	}	
}
