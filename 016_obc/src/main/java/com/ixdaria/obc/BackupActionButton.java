/*
 * Button bound to a BackupActionPanel: every mouse click, whatever the event details, runs
 * triggerAction on that panel.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class BackupActionButton extends ActionButton
{
	private final BackupActionPanel owner;

	BackupActionButton(BackupActionPanel owner, String text, Icon icon)
	{
		super(text, icon);
		this.owner = owner;
	}
	
	public final void handleMouseClick(MouseEvent e)
	{
		BackupActionPanel.triggerAction(this.owner);
	}
}
