package com.ixdaria.obc.core.bset.file;

public class ExceptionUtil
{
	/**
	 * The message of the exception, or its class name when it has none.
	 */
	public static String getMessage(Throwable e)
	{
		String msg = e.getMessage();
		return (msg == null || msg.length() == 0) ? e.getClass().getName() : msg;
	}
}
