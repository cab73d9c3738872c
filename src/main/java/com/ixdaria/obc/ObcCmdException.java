/*
 * A checked exception whose only content is the message given to its constructor.
 */
package com.ixdaria.obc;

public class ObcCmdException extends Exception
{
	public ObcCmdException(String message)
	{
		super(message);
	}
}
