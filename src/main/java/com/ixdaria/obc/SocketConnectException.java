/*
 * A checked exception that keeps both a detail message and its underlying cause.
 */
package com.ixdaria.obc;

public class SocketConnectException extends Exception
{
	public SocketConnectException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
