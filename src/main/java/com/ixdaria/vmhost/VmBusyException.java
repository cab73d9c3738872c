package com.ixdaria.vmhost;

/**
 * Thrown when the VM is in use by another program.
 */
public class VmBusyException extends VmException
{
	public VmBusyException(String message)
	{
		super(message);
	}
}
