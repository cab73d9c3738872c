package com.ixdaria.obc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes the button's action events to its onAction.
 */
class ActionHandler3 implements ActionListener
{
	private final IconButton button;

	ActionHandler3(IconButton button)
	{
		this.button = button;
	}

	public final void actionPerformed(ActionEvent e)
	{
		button.onAction(e);
	}
}
