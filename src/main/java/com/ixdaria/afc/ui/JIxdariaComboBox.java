package com.ixdaria.afc.ui;

import javax.swing.JComboBox;

/**
 * The combo box of the client's windows.
 */
public class JIxdariaComboBox extends JComboBox
{
	public JIxdariaComboBox()
	{
		super();
	}

	public JIxdariaComboBox(Object[] items)
	{
		super(items);
	}
}
