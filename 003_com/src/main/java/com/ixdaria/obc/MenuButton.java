/*
 * Icon button that forwards every mouse event it handles to the Windows backup source panel's
 * onButtonClicked.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class MenuButton extends IconButton3
{
	private final WindowsBackupSourcePanel panel;

	MenuButton(WindowsBackupSourcePanel panel, String text, Icon icon)
	{
		super(text, icon);
		this.panel = panel;
	}

	public final void handleMouse(MouseEvent e)
	{
		panel.onButtonClicked();
	}

}
