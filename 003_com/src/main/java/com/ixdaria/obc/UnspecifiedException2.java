/*
 * Unspecified exception whose no-argument constructor supplies a fixed default message.
 */
package com.ixdaria.obc;

public class UnspecifiedException2 extends UnspecifiedException
{
	public UnspecifiedException2()
	{
		super("Unspecified Expt.");
	}
	
	public UnspecifiedException2(String message)
	{
		super(message);
	}
}
