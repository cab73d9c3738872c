package com.ixdaria.obc;

/**
 * One choice of a group of options in the option, proxy and encryption panels: the themed radio
 * button under the name those panels use.
 */
public class CheckBoxOption extends ThemedRadioButton
{
	public CheckBoxOption(String text)
	{
		super(text);
	}
}
