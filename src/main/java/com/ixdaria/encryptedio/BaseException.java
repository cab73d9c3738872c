/*
 * A checked exception that is built from a message alone, with no cause.
 */
package com.ixdaria.encryptedio;

public class BaseException extends Exception
{
	public BaseException(String message)
	{
		super(message);
	}
}
