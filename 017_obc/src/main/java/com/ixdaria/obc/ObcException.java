package com.ixdaria.obc;

/**
 * Checked base exception that carries only a message.
 */
public class ObcException extends Exception
{
	public ObcException(String msg)
	{
		super(msg);
	}
}
