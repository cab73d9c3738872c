package com.ixdaria.afc.ui;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * The label of the client's windows.
 */
public class JIxdariaLabel extends JLabel
{
	public JIxdariaLabel()
	{
		super();
	}

	public JIxdariaLabel(String text)
	{
		super(text);
	}

	public JIxdariaLabel(Icon icon)
	{
		super(icon);
	}
}
