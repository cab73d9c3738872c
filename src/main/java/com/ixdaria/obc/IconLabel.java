package com.ixdaria.obc;

import javax.swing.Icon;

import com.ixdaria.backup.AbstractIconTextPanel;

/**
 * Toolbar entry of the home window: icon first, then its caption; subclasses supply handleMouse.
 */
public abstract class IconLabel extends AbstractIconTextPanel
{
	public IconLabel(Icon icon, String text)
	{
		super(icon, text);
	}
}
