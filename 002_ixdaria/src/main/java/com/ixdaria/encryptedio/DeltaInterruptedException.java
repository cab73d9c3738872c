/*
 * Thrown by DeltaBuilder when its interrupted flag is set during processing.
 */
package com.ixdaria.encryptedio;

public class DeltaInterruptedException extends DeltaException
{
	public DeltaInterruptedException(String message)
	{
		super(message);
	}
}
