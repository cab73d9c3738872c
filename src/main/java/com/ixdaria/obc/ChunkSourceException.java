/*
 * A checked exception that carries only its message, with no cause.
 */
package com.ixdaria.obc;

public class ChunkSourceException extends Exception
{
	public ChunkSourceException(String message)
	{
		super(message);
	}
}
