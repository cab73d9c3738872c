package com.ixdaria.obc;

/**
 * Caption label of the option, proxy, encryption and summary panels: the FormLabel of the forms
 * under the name those panels use.
 */
public class FieldLabel2 extends FormLabel
{
	public FieldLabel2()
	{
		super();
	}

	public FieldLabel2(String text)
	{
		super(text);
	}
}
