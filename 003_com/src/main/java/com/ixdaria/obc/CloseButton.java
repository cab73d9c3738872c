package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * A button that calls the owner's close handler when clicked.
 */
class CloseButton
	extends IconButton3
{
	private final AboutDialog owner;

	CloseButton(AboutDialog owner, String text, Icon icon)
	{
		super(text, icon);
		this.owner = owner;
	}

	public final void handleMouse(MouseEvent evt)
	{
		// Every click closes the owner dialog; the event itself is not read.
		owner.closeDialog();
	}
}
