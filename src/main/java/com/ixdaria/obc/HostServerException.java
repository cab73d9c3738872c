/*
 * A checked exception built from a message alone, without a cause.
 */
package com.ixdaria.obc;

public class HostServerException extends Exception
{
	public HostServerException(String message)
	{
		super(message);
	}
}
