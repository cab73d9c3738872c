package com.ixdaria.vmhost;

/**
 * Thrown when a snapshot cannot be removed.
 */
public class SnapshotRemoveException extends VmException
{
	public SnapshotRemoveException(String message, Throwable cause)
	{
		super(message);
		initCause(cause);
	}
}
