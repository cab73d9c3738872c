package com.ixdaria.obc;

/**
 * Checked exception with an optional message.
 */
public class GenericException extends Exception
{
	/**
	 * Leaves the message null.
	 */
	public GenericException() 
	{
	}
	
	public GenericException(String message)
	{
		super(message);
	}
}
