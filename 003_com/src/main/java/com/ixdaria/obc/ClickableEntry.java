package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * A label that refreshes the owner's general panel when clicked.
 */
class ClickableEntry
		extends BaseLabel
{
	private final ActionPanel owner;

	ClickableEntry(ActionPanel owner, String text, Icon icon)
	{
		super(text, icon);
		this.owner = owner;
	}

	public final void handleMouse(MouseEvent evt)
	{
		// Every click refreshes the owner's general panel; the event itself is not read.
		owner.refreshGeneralPanel();
	}
}
