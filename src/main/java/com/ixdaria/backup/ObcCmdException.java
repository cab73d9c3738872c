package com.ixdaria.backup;

/**
 * Thrown when a command sent to the backup server fails or its reply can't be used.
 */
public class ObcCmdException extends Exception
{
	public ObcCmdException(String message)
	{
		super(message);
	}
}
