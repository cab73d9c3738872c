/*
 * A checked exception with message and optional cause; it is no IOException, so I/O handlers miss
 * it.
 */
package com.ixdaria.encryptedio;

public class VmScanException extends Exception
{
	public VmScanException(String message)
	{
		super(message);
	}

	public VmScanException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
