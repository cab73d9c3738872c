/*
 * Icon button whose handleMouse, for any mouse event, passes its UserProfilePanel owner to the
 * static UserProfilePanel.forwardRemoveContact.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class PanelButtonPf extends IconButton3
{
	private final UserProfilePanel mOwner;
	
	PanelButtonPf(UserProfilePanel owner, String caption, Icon icon)
	{
		super(caption, icon);
		mOwner = owner;
	}

	public final void handleMouse(MouseEvent ev)
	{
		 UserProfilePanel.forwardRemoveContact(mOwner);
	}
}
