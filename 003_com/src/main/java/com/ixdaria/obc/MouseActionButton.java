/*
 * Icon button whose handleMouse callback, for any mouse event it receives, calls goBack on its
 * BackupSetWizard.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class MouseActionButton extends IconButton3
{
	private final BackupSetWizard owner;

	MouseActionButton(BackupSetWizard owner, Icon icon, String s)
	{
		super(icon, s);
		this.owner = owner;
	}

	public final void handleMouse(MouseEvent mouseevent)
	{
		owner.goBack();
	}
}
