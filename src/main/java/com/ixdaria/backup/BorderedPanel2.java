package com.ixdaria.backup;

import javax.swing.Icon;

/**
 * The icon-and-text hover button used for the links of the settings dialog; subclasses supply
 * handleMouse.
 */
public abstract class BorderedPanel2 extends AbstractIconTextPanel
{
	public BorderedPanel2(String text, Icon icon)
	{
		super(text, icon);
	}
}
