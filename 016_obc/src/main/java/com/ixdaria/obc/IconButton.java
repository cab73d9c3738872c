/*
 * Icon button that sends every mouse event it handles to the owning panel's handleIconClick,
 * whatever the event kind.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class IconButton
extends IconButton3
{
	private final OwnerPanel owner;

	IconButton(OwnerPanel parent, String text, Icon icon)
	{
		super(text, icon);
		owner = parent;
	}

	public final void handleMouse(MouseEvent e)
	{
		owner.handleIconClick();
	}
}
