package com.ixdaria.obc;

import java.awt.Font;

import javax.swing.Icon;

/**
 * A tab entry of the settings dialog: a hover button whose caption turns bold while its page is
 * the one shown; subclasses supply handleMouse.
 */
public abstract class BaseLabel extends com.ixdaria.backup.AbstractIconTextPanel
{
	protected boolean selected = false;

	public BaseLabel(String text, Icon icon)
	{
		super(text, icon);
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
		jTextLabel.setFont(jTextLabel.getFont().deriveFont(selected ? Font.BOLD : Font.PLAIN));
		repaint();
	}
}
