package com.ixdaria.obc;

/**
 * A restore was stopped by the user; the message says so (see NamedString).
 */
public class StringBase extends Exception
{
	public StringBase(String msg)
	{
		super(msg);
	}
}
