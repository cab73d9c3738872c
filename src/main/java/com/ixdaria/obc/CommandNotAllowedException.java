/*
 * A ServerCommandException made through its parent's constructor that takes no arguments.
 */
package com.ixdaria.obc;

public class CommandNotAllowedException extends ServerCommandException
{
	public CommandNotAllowedException()
	{
		super();
	}
}
