package com.ixdaria.vmbackup;

import java.io.IOException;

/**
 * Thrown when the backup server replies with an error.
 */
public class ServerException extends IOException
{
	public ServerException(String message)
	{
		super(message);
	}
}
