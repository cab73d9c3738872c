package com.ixdaria.obc;

import javax.swing.Icon;

/**
 * The icon-and-text hover button these panels extend; subclasses supply handleMouse.
 */
public abstract class IconButton3 extends com.ixdaria.backup.AbstractIconTextPanel
{
	public IconButton3(String text, Icon icon)
	{
		super(text, icon);
	}

	/** The same button with the icon given first. */
	public IconButton3(Icon icon, String text)
	{
		this(text, icon);
	}

	public void setButtonIcon(Icon icon)
	{
		setIcon(icon);
	}
}
