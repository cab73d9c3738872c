/*
 * Exception carrying the BS_STOP_BY_USER message, looked up once when the class loads.
 */
package com.ixdaria.obc;

public class StopByUserException extends SqlMessageException
{
	private static final String STOP_MESSAGE = OracleBackupEngine.messages.getMessage("BS_STOP_BY_USER");
	public StopByUserException()
	{
		super( STOP_MESSAGE );
	}

}
