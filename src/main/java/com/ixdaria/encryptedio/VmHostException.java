package com.ixdaria.encryptedio;

/**
 * A failure on a VMware host. It is an IOException, as the hosts' file calls throw it among their
 * own I/O errors.
 */
public class VmHostException extends java.io.IOException
{
	public VmHostException(String message)
	{
		super(message);
	}

	public VmHostException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
