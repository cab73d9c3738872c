package com.ixdaria.encryptedio;

import java.io.IOException;

/**
 * A failure that is retried without showing its message, except in debug mode.
 */
public class QuietException extends IOException
{
	public QuietException(String message)
	{
		super(message);
	}
}
