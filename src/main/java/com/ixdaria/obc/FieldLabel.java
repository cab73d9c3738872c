package com.ixdaria.obc;

/**
 * Caption label of the settings and progress screens; it is the FormLabel of the forms.
 */
public class FieldLabel extends FormLabel
{
	public FieldLabel()
	{
		super();
	}

	public FieldLabel(String text)
	{
		super(text);
	}
}
