package com.ixdaria.afc.ui;

import javax.swing.JCheckBox;

/**
 * The check box of the client's windows.
 */
public class JIxdariaCheckBox extends JCheckBox
{
	public JIxdariaCheckBox(String text)
	{
		super(text);
	}
}
