/*
 * Unchecked exception whose no-argument form takes its text from a shared ErrorCodes lookup under
 * DEFAULT_KEY, which getMessages exposes to the package.
 */
package com.ixdaria.obc;

public class LocalizedRuntimeException extends RuntimeException
{
	private static final ErrorCodes messages = new ErrorCodes();
	
	public LocalizedRuntimeException()
	{
		this(messages.getMessage(ErrorCodes.DEFAULT_KEY));
	}
	
	public LocalizedRuntimeException(String message)
	{
		super(message);
	}
	
	static final ErrorCodes getMessages()
	{
		return messages;
	}
}
