/*
 * Icon button that calls onSkipAll on its owning EncryptionKeyDialog for every mouse event passed
 * to handleMouse.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class PanelButtonXe extends IconButton3
{
	private final EncryptionKeyDialog mOwner;
	
	PanelButtonXe(EncryptionKeyDialog owner, String caption, Icon icon)
	{
		super(caption, icon);
		mOwner = owner;
	}

	public final void handleMouse(MouseEvent ev)
	{
		mOwner.onSkipAll();
	}
}
