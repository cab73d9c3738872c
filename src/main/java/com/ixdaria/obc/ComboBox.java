package com.ixdaria.obc;

import com.ixdaria.afc.ui.JIxdariaComboBox;

/**
 * Drop-down list of the settings forms.
 */
public class ComboBox extends JIxdariaComboBox
{
	public ComboBox()
	{
		super();
	}
}
