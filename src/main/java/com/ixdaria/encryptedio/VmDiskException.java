/*
 * VmHostException subtype carrying only a message, so callers can catch it separately.
 */
package com.ixdaria.encryptedio;

public class VmDiskException extends VmHostException
{
	public VmDiskException(String message)
	{
		super(message);
	}
}
