package com.ixdaria.backup;

import javax.swing.Icon;

/**
 * The icon-and-text hover button used for menu items and dialog buttons; subclasses supply
 * handleMouse.
 */
public abstract class IconButtonBase extends AbstractIconTextPanel
{
	public IconButtonBase(String text, Icon icon)
	{
		super(text, icon);
	}
}
