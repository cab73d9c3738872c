/*
 * A checked exception that carries only a message, with no cause.
 */
package com.ixdaria.obc;

public class FileInfoExpt extends Exception
{
	public FileInfoExpt(String message)
	{
		super(message);
	}
}
