package com.ixdaria.obc;

import javax.swing.ImageIcon;

/**
 * An IconButton showing the add icon; subclasses say what it adds in onAction.
 */
public abstract class AddButton extends IconButton
{
	public AddButton()
	{
		setIcon(new ImageIcon(AddButton.class.getResource("/images/ico-b_add.png")));
	}
}
