/*
 * Turns decrypt log events into logger calls, status changes on the task's record and reports sent
 * over the task's connection. The record's status only moves toward a worse outcome.
 */
package com.ixdaria.obc;

class DecryptLogListener2 extends RestoreEventAdapter2
{
	private final DecryptTask owner;

	DecryptLogListener2( DecryptTask owner )
	{
		this.owner = owner;
	}

	public final void doLogInfo( LogEvent e )
	{
		DecryptTask.getLogger( owner ).logInfo( e.toString() );
	}

	/**
	 * Only a plain success becomes success-with-warning, so an error or user-stop status already
	 * set is never overwritten here.
	 */
	public final void doLogWarn( LogEvent e )
	{
		DecryptTask.getLogger( owner ).logWarn( e.toString() );
		if( DecryptTask.getRecord( owner ) != null )
		{
			if( DecryptTask.getRecord( owner ).getStatus().equals( "DECRYPT_STOP_SUCCESS" ) )
			{
				DecryptTask.getRecord( owner ).setStatus( "DECRYPT_STOP_SUCCESS_WITH_WARNING" );
			}
		}
		DecryptTask.getConnection( owner ).reportLog( e.toString(), "", -1 );
	}

	/**
	 * Logs the message of an Exception payload when there is one, and otherwise the event's own
	 * text. The error status is set whatever the earlier status was.
	 */
	public final void doLogError( LogEvent e )
	{
		Object ex = e.getPayload();
		String desc = ex instanceof Exception ? ( ( Exception ) ex ).getMessage() : e.toString();
		DecryptTask.getLogger( owner ).logError( desc );
		if( DecryptTask.getRecord( owner ) != null ) DecryptTask.getRecord( owner ).setStatus( "DECRYPT_STOP_SUCCESS_WITH_ERROR" );
		DecryptTask.getConnection( owner ).reportLog( e.toString(), "", -1 );
	}

	/**
	 * Sets the task-wide static cancel flag, then marks the record as stopped by the user if a
	 * record exists.
	 */
	public final void doSetCurrentFile( LogEvent e )
	{
		DecryptTask.setCancelled( true );
		if( DecryptTask.getRecord( owner ) != null ) DecryptTask.getRecord( owner ).setStatus( "DECRYPT_STOP_BY_USER" );
	}

	/**
	 * The payload must be a String array holding a file name and its size in bytes as a decimal
	 * string. A non-numeric size throws NumberFormatException before anything is reported.
	 */
	public final void doStopEncrypt( LogEvent e )
	{
		String[] payload = ( String[] ) e.getPayload();
		String msg = owner.messages.getMessage( "DECRYPT_MGR_FILE_DECRYPTED", payload[0], SizeFormatter2.formatBinarySizeAuto( Long.parseLong( payload[1] ) ) );
		DecryptTask.getConnection( owner ).reportStatus( msg );
	}
}
