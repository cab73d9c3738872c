package com.ixdaria.obc;

public class ShadowProtectException extends Exception
{
	public ShadowProtectException()
	{
		super("Unspecified ShadowProtect exception");
	}

	public ShadowProtectException(String message)
	{
		super(message);
	}

	/**
	 * Only the cause's message is kept, after a space; cause must not be null.
	 */
	public ShadowProtectException(String message, Throwable cause)
	{
		super(message + " " + cause.getMessage());
	}
}
