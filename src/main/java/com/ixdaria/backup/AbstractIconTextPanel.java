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

	/**
	 * Sets the text and sizes the text label to it: the label takes its preferred height from its
	 * own height, which no layout raises from 0, so a button without an icon would show no text.
	 */
	public void setLabelText(String text)
	{
		super.setLabelText(text);
		jTextLabel.setSize(jTextLabel.getMinimumSize());
	}
}
