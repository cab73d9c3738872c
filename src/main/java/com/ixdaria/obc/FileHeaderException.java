/*
 * An IOException that carries only a message, so IOException handlers also catch it.
 */
package com.ixdaria.obc;

import java.io.IOException;

public class FileHeaderException extends IOException
{
	public FileHeaderException(String message)
	{
		super(message);
	}
}
