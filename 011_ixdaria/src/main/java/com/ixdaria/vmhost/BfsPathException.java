/*
 * BfsException for path errors; unlike its siblings, it takes only a message and no cause.
 */
package com.ixdaria.vmhost;

public class BfsPathException extends BfsException
{

	public BfsPathException(String message)
	{
		super(message);
	}
}
