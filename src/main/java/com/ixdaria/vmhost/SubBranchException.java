package com.ixdaria.vmhost;

/**
 * Thrown when a snapshot has a sub branch.
 */
public class SubBranchException extends VmException
{
	public SubBranchException(String message)
	{
		super(message);
	}
}
