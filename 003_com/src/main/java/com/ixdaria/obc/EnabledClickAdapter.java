/*
 * Sends the owning panel's items on a mouse click, but only while the panel's text button is
 * enabled; other clicks do nothing.
 */
package com.ixdaria.obc;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class EnabledClickAdapter extends MouseAdapter
{
	/** Owning panel */
	private final ShortcutButtonPanel owner;
	
	EnabledClickAdapter(ShortcutButtonPanel owner)
	{
		this.owner = owner;
	}
	
	public final void mouseClicked(MouseEvent me)
	{
		if(owner.textButton.isEnabled())
		{
			owner.sendItems();
		}
	}
}
