package com.ixdaria.vmbackup;

/**
 * Thrown when a memory snapshot is asked of a VM with independent disks.
 */
public class IndependentDiskException extends ConfigException
{
	public IndependentDiskException(String message)
	{
		super(message);
	}
}
