package com.ixdaria.obc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.JSelectBsetToBlockDialog;

/**
 * Forwards action events to the block dialog.
 */
class BlockDialogActionListener implements ActionListener
{
	// --Members---------------------------------------------
	private final JSelectBsetToBlockDialog parent;

	// --Constructor-----------------------------------------
	/**
	 * Create an action listener for the dialog.
	 */
	BlockDialogActionListener(JSelectBsetToBlockDialog parent)
	{
		this.parent = parent;
	}

	// --Abstract methods------------------------------------
	/**
	 * Process the action performed event.
	 */
	public final void actionPerformed(ActionEvent event)
	{
		// Every action event, whatever its source or command, goes to performAction; the event
		// itself is not passed on.
		parent.performAction();
	}
}
