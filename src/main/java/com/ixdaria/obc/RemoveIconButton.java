package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * The remove button of a PreBackupPanel: a click runs the panel's remove action.
 */
class RemoveIconButton extends IconButton3
{
	private final PreBackupPanel panel;

	RemoveIconButton(PreBackupPanel panel, String text, Icon icon)
	{
		super(text, icon);
		this.panel = panel;
	}

	public final void handleMouse(MouseEvent e)
	{
		PreBackupPanel.handleRemove(panel);
	}
}
