package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * A label that forwards clicks to the associated {@link OwnerPanel}.
 */
class OwnerActionLabel extends AbstractIconTextPanel
{
	private final OwnerPanel owner;
	
	OwnerActionLabel(OwnerPanel owner, String text, Icon leftIcon)
	{
		super(text, leftIcon);
		this.owner = owner;
	}
	
	/**
	 * Every click, whatever the button, calls the owner's handleAction.
	 */
	public final void handleMouse(MouseEvent me)
	{
		owner.handleAction();
	}
}
