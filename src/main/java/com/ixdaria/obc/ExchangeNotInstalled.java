/*
 * A checked exception carrying a message only, extending Exception directly.
 */
package com.ixdaria.obc;

public class ExchangeNotInstalled extends Exception
{
	public ExchangeNotInstalled(String message)
	{
		super(message);
	}
}
