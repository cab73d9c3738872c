package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * The about dialog's help link: opens the help file of the installation.
 */
class HelpButton extends ToggleButton
{
	private final AboutDialog owner;

	HelpButton(AboutDialog owner, String text, Icon icon)
	{
		super(text, icon);
		this.owner = owner;
	}

	protected void handleRelease(MouseEvent e)
	{
		owner.onOpen();
	}
}
