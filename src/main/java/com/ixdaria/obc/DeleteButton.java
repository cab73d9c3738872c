package com.ixdaria.obc;

import javax.swing.ImageIcon;

/**
 * An IconButton showing the remove icon; subclasses say what it removes in onAction.
 */
public abstract class DeleteButton extends IconButton
{
	public DeleteButton()
	{
		setIcon(new ImageIcon(DeleteButton.class.getResource("/images/ico-b_remove.png")));
	}
}
