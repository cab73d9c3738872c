/*
 * VmHostException subtype carrying only a message, so callers can catch it separately.
 */
package com.ixdaria.encryptedio;

public class VmDownloadException extends VmHostException
{
	public VmDownloadException(String message)
	{
		super(message);
	}
}
