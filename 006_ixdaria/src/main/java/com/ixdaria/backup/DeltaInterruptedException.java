/*
 * DeltaBuilder throws this when its cancelled flag is set.
 */
package com.ixdaria.backup;

public class DeltaInterruptedException extends DeltaException
{
	public DeltaInterruptedException(final String message)
	{
		super(message);
	}
}
