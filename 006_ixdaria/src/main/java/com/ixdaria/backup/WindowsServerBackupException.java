package com.ixdaria.backup;

/**
 * Extends ShadowProtectException, so handlers for that type also catch this one.
 */
public class WindowsServerBackupException extends ShadowProtectException {
	public WindowsServerBackupException() {
		this("Only Windows 2008 are supported for MS Windows Server 2008 System Backup");
	}
	
	public WindowsServerBackupException(String msg) 
	{
		super(msg);
	}
	
	/**
	 * Creates an exception that has a message chaining behavior, the exception message is the combination of
	 * the input message and message of the passed in throwable
	 * 
	 * @param msg message for the exception
	 * @param t throwable that has its message chained to the original message
	 */
	public WindowsServerBackupException(String msg, Throwable t)
	{
		super(msg, t);
	}	
	
}
