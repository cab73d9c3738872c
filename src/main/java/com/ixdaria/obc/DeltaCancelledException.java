/*
 * A DeltaException subclass, so DeltaException handlers also catch a cancel.
 */
package com.ixdaria.obc;

public class DeltaCancelledException extends DeltaException
{
	public DeltaCancelledException(String message)
	{
		super(message);
	}
}
