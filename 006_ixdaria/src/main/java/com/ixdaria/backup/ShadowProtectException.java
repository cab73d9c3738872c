package com.ixdaria.backup;

@SuppressWarnings("serial")
public class ShadowProtectException extends Exception
{
	public ShadowProtectException()
	{
		super("Unspecified ShadowProtect exception");
	}
	
	public ShadowProtectException(String msg) 
	{
		super(msg);
	}

	/**
	 * Creates an exception that has a message chaining behavior, the exception message is the combination of
	 * the input message and message of the passed in throwable
	 * 
	 * @param msg message for the exception
	 * @param t throwable that has its message chained to the original message
	 */
	public ShadowProtectException(String msg, Throwable t)
	{
		// Only the throwable's message is kept, not the throwable as the cause. t must be
		// non-null. For example, "Copy failed" with cause message "denied" gives "Copy failed
		// denied".
		super(msg + " " + t.getMessage());
	}
}
