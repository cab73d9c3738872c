/*
 * Unchecked exception with only a message; methods need not declare it.
 */
package com.ixdaria.encryptedio;

public class SearchException extends RuntimeException
{
	public SearchException(String message)
	{
		super(message);
	}
}
