/*
 * Checked exception for command failures, with a fixed default message.
 */
package com.ixdaria.obc;

public class CommandException extends Exception
{
	public CommandException()
	{
		super("Unspecified [RestoreListCmd.Expt]");
	}

	public CommandException(String message)
	{
		super(message);
	}
}
