package com.ixdaria.backup;

/**
 * Thrown when a request to the backup server can't be made or is refused.
 */
public class CommandException extends Exception
{
	public CommandException(String message)
	{
		super(message);
	}
}
