/*
 * VmHostException subtype carrying only a message, so callers can catch it separately.
 */
package com.ixdaria.encryptedio;

public class VmConfigException extends VmHostException
{
	public VmConfigException(String message)
	{
		super(message);
	}
}
