/*
 * Checked exception carrying only a message; unlike the other Vm exceptions, it extends Exception,
 * not VmHostException.
 */
package com.ixdaria.encryptedio;

public class VmFileException extends Exception
{
	public VmFileException(String message)
	{
		super(message);
	}
}
