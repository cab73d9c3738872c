/*
 * A checked exception holding just a message, which callers must declare or catch.
 */
package com.ixdaria.obc;

public class HostConnectException extends Exception
{
	public HostConnectException(String message)
	{
		super(message);
	}
}
