package com.ixdaria.vmhost;

/**
 * Thrown when a memory snapshot is asked of a VM with independent disks.
 */
public class IndependentDisksException extends VmException
{
	public IndependentDisksException(String message)
	{
		super(message);
	}
}
