/*
 * A message-only VmHostException, so callers catching IOException also catch it.
 */
package com.ixdaria.encryptedio;

public class VmLayoutException extends VmHostException
{
	public VmLayoutException(String message)
	{
		super(message);
	}
}
