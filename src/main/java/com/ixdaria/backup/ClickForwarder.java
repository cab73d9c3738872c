package com.ixdaria.backup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes the actions of a small button to its onClick.
 */
class ClickForwarder implements ActionListener
{
	private final SmallButton button;

	ClickForwarder(SmallButton button)
	{
		this.button = button;
	}

	public final void actionPerformed(ActionEvent event)
	{
		button.onClick(event);
	}
}
