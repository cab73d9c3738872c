/*
 * IOException subtype with a message, caught wherever IOException is handled.
 */
package com.ixdaria.obc;

public class ObcException extends java.io.IOException
{
	public ObcException(String msg)
	{
		super(msg);
	}
}
