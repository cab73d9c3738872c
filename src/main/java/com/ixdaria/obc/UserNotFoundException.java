/*
 * A ServerCommandException subtype built with the no-argument constructor, so it has no message of
 * its own.
 */
package com.ixdaria.obc;

public class UserNotFoundException extends ServerCommandException
{
	public UserNotFoundException()
	{
		super();
	}
}
