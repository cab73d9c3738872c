/*
 * Icon button that calls onYes on its ConfirmDialog for any mouse event passed to handleMouse.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class PanelButtonBg extends IconButton3
{
	private final ConfirmDialog mOwner;
	
	PanelButtonBg(ConfirmDialog owner, String caption, Icon icon)
	{
		super(caption, icon);
		mOwner = owner;
	}

	public final void handleMouse(MouseEvent ev)
	{
		mOwner.onYes();
	}
}
