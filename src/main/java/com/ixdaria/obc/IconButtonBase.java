package com.ixdaria.obc;

import javax.swing.Icon;

/**
 * The icon-and-text hover button under the name these panels use; subclasses supply handleMouse.
 */
public abstract class IconButtonBase extends IconButton3
{
	public IconButtonBase(String text, Icon icon)
	{
		super(text, icon);
	}
}
