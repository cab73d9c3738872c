/*
 * Checked, message-only exception that each caller must catch or declare.
 */
package com.ixdaria.encryptedio;

public class StreamFormatException extends Exception
{
	public StreamFormatException(String message)
	{
		super(message);
	}
}
