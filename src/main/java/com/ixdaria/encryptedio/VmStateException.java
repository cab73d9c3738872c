/*
 * A message-only VmHostException; handlers of IOException or VmHostException also catch it.
 */
package com.ixdaria.encryptedio;

public class VmStateException extends VmHostException
{
	public VmStateException(String message)
	{
		super(message);
	}
}
