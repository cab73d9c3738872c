package com.ixdaria.backup;

/**
 * Base of the exceptions that carry only a message.
 */
public class BaseException extends Exception
{
	public BaseException()
	{
	}

	public BaseException(String message)
	{
		super(message);
	}
}
