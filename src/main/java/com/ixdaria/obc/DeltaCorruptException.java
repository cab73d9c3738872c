/*
 * Extends Exception directly, so handlers of DeltaException do not catch it.
 */
package com.ixdaria.obc;

public class DeltaCorruptException extends Exception
{
	public DeltaCorruptException(String message)
	{
		super(message);
	}
}
