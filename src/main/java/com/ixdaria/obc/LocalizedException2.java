package com.ixdaria.obc;

/**
 * Raised by the replication (RPS) sender when a remote step fails; the message says which step.
 */
public class LocalizedException2 extends Exception
{
	public LocalizedException2(String message)
	{
		super(message);
	}
}
