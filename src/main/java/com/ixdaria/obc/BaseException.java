package com.ixdaria.obc;

public class BaseException extends Exception
{
	private static final ErrorCodes messages = new ErrorCodes();

	public BaseException(String message)
	{
		super(message);
	}

	/** The messages subclasses take their default message from. */
	protected static ErrorCodes getMessageSource()
	{
		return messages;
	}
}
