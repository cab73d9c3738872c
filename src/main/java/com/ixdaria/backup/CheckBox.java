package com.ixdaria.backup;

import com.ixdaria.obc.LnfCheckBox;

/**
 * The check box of the backup set windows: the project's look-and-feel check box.
 */
public class CheckBox extends LnfCheckBox
{
	public CheckBox()
	{
		super();
	}

	public CheckBox(String text)
	{
		super(text);
	}
}
