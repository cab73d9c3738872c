package com.ixdaria.obc.ui.component;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * A button with a text and an icon. Given the icon first, the icon is shown left of the text;
 * given the text first, the icon is shown right of it.
 */
public class JTextIconButton extends JButton
{
	public JTextIconButton(Icon icon, String text)
	{
		super(text, icon);
		setHorizontalTextPosition(SwingConstants.TRAILING);
	}

	public JTextIconButton(String text, Icon icon)
	{
		super(text, icon);
		setHorizontalTextPosition(SwingConstants.LEADING);
	}

	public void setButtonText(String text)
	{
		setText(text);
	}

	public void setButtonIcon(Icon icon)
	{
		setIcon(icon);
	}
}
