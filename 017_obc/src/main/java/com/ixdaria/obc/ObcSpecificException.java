/*
 * Narrower ObcException, still caught as ObcException or IOException.
 */
package com.ixdaria.obc;

public class ObcSpecificException extends ObcException
{
	public ObcSpecificException(String msg)
	{
		super(msg);
	}
}
