package com.ixdaria.backup;

import com.ixdaria.afc.ui.JHoverButton;

import javax.swing.Icon;

/**
 * The icon-and-text hover button under the name these panels use; subclasses supply handleMouse.
 */
public abstract class AbstractIconTextPanel extends JHoverButton
{
	public AbstractIconTextPanel(String text, Icon icon)
	{
		super(text, icon);
	}

	public AbstractIconTextPanel(Icon icon, String text)
	{
		super(text, icon);
	}
}
