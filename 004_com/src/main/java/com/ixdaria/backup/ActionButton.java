package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ActionButton extends AbstractIconTextPanel
{
	private final ActionOwner owner;

	ActionButton( ActionOwner owner, String text, Icon icon )
	{
		super( text, icon );
		this.owner = owner;
	}

	// User clicked on this button
	public final void handleMouse( MouseEvent e )
	{
		// The mouse event is ignored; the owner alone decides what a click does.
		owner.performAction();		// Let the owner do its job
	}
}
