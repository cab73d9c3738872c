/*
 * A ServerCommandException subtype that is created with a message only.
 */
package com.ixdaria.obc;

public class TrialExpiredException extends ServerCommandException
{
	public TrialExpiredException(String message)
	{
		super(message);
	}
}
