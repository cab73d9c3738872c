/*
 * SqlMessageException with one fixed message, looked up once when the class initializes.
 */
package com.ixdaria.obc;

public class NoSysPrivException extends SqlMessageException
{
	private static final String noSysPrivMessage = OracleBackupEngine.messages.getMessage("ORA_NO_JAVA_SYS_PRIV");
	
	public NoSysPrivException()
	{
		super(noSysPrivMessage);
	}
}
