/*
 * A VmHostException with message and optional cause, so IOException handlers catch it too.
 */
package com.ixdaria.encryptedio;

public class VmTaskException extends VmHostException
{
	public VmTaskException(String message)
	{
		super(message);
	}

	public VmTaskException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
