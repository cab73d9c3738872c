/*
 * Icon-and-text panel that keeps the BackupHomeWindow it acts on; the function text is only passed
 * on to the AbstractIconTextPanel constructor.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;
import com.ixdaria.backup.AbstractIconTextPanel;

class ToolbarButton extends AbstractIconTextPanel
{
	private final BackupHomeWindow homeWindow;

	ToolbarButton(BackupHomeWindow owner, Icon imageIcon, String function)
	{
		super(imageIcon, function);
		this.homeWindow = owner;
	}

	/**
	 * Every click calls BackupHomeWindow.invokeOpenUnzipDialog, whatever the function text given.
	 */
	public final void handleMouse(MouseEvent input)
	{
		BackupHomeWindow.invokeOpenUnzipDialog(this.homeWindow);
	}
}
