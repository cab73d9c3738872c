/*
 * Declared by DeltaBuilder.buildChecksumList for failures building the checksum list; carries a
 * message.
 */
package com.ixdaria.encryptedio;

public class DeltaSourceException extends DeltaException
{
	public DeltaSourceException(String message)
	{
		super(message);
	}
}
