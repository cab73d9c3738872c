package com.ixdaria.obc;

import com.ixdaria.afc.ui.JIxdariaLabel;

/**
 * Caption label of the settings forms.
 */
public class FormLabel extends JIxdariaLabel
{
	public FormLabel()
	{
		super();
	}

	public FormLabel(String text)
	{
		super(text);
	}
}
