/*
 * A checked exception built from a message alone, with no cause.
 */
package com.ixdaria.obc;

public class CipherException extends Exception
{
	public CipherException(String message)
	{
		super(message);
	}
}
