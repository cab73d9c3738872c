/*
 * A checked exception that holds only the message it was given.
 */
package com.ixdaria.obc;

public class IdMappingException extends Exception
{
	public IdMappingException(String message)
	{
		super(message);
	}
}
