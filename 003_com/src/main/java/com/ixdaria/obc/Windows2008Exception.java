/*
 * Exception with a default message limiting this system backup to Windows 2008, or a
 * caller-supplied message.
 */
package com.ixdaria.obc;

public class Windows2008Exception extends ShadowProtectException2
{
	public Windows2008Exception()
	{
		this("Only Windows 2008 are supported for MS Windows Server 2008 System Backup");
	}

	public Windows2008Exception(String message)
	{
		super(message);
	}
}
