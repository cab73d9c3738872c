/*
 * A checked exception that holds only a message; callers must catch or declare it.
 */
package com.ixdaria.obc;

public class ScanException extends Exception
{
	public ScanException(String message)
	{
		super(message);
	}
}
