package com.ixdaria.obc;

public class ShadowProtectException extends Exception
{
	public ShadowProtectException()
	{
		super("Unspecified ShadowProtect exception");
	}

	public ShadowProtectException(String s)
	{
		super(s);
	}

	/**
	 * Only the cause's message is kept, after a space; second must not be null.
	 */
	public ShadowProtectException(String first, Throwable second)
	{
		super(first + " " + second.getMessage());
	}
}
