package com.ixdaria.obc;

/**
 * Thrown when the Oracle server is not in archive log mode.
 */
public class OracleArchiveLogException extends SqlMessageException
{
	/**
	 * Resolved once at class initialization from OracleBackupEngine.messages.
	 */
	private static final String notArchivedMessage = 
		OracleBackupEngine.messages.getMessage("ORA_NOT_ARCHIVED_LOG_MODE");
	
	public OracleArchiveLogException()
	{
		super(notArchivedMessage);
	}
}
