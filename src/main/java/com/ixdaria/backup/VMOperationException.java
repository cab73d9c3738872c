package com.ixdaria.backup;

/**
 * Thrown when the virtual machine software refuses an operation on a virtual machine.
 */
public class VMOperationException extends Exception
{
	public VMOperationException(String message)
	{
		super(message);
	}
}
