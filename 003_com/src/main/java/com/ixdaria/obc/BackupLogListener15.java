/*
 * Relays log and job events from a running backup to its owning BackupTask2. The info, warn,
 * error, pause, resume and skip handlers do nothing once the task is no longer running. When they
 * act, they write to the server log, fire backup-set events, and for errors and resumes update the
 * dispatcher's status string. The four file handlers are not gated on running: they wake the
 * sleeper, record a stop reason and mark the task aborted. The remaining handlers pass the event
 * on to the local copy task when one exists.
 */
package com.ixdaria.obc;

/**
 * Log listener that reports the events of a backup task.
 */
class BackupLogListener15 extends AbstractLogListener
{
	/**
	 * Task whose running flag, server log, dispatcher, sleeper, context and event source every
	 * handler reaches through BackupTask2's static accessors; set once in the constructor.
	 */
	private final BackupTask2 owner;

	BackupLogListener15( BackupTask2 owner )
	{
		this.owner = owner;
	}

	/**
	 * Events that arrive after the task has stopped running are dropped rather than logged.
	 */
	public final void doLogInfo( LogEvent e )
	{
		if ( !BackupTask2.isRunning( owner ) )
		{
			return;
		}
		BackupTask2.getServerLog( owner ).logInfo( e.toString() );
	}

	public final void doLogWarn( LogEvent e )
	{
		if ( !BackupTask2.isRunning( owner ) )
		{
			return;
		}
		BackupTask2.getServerLog( owner ).logWarn( e.toString() );

		// The backup-log event carries the message as its key, with an empty value and index -1;
		// doLogError builds the same shape.
		BackupLogEvent e2 = new BackupLogEvent();
		e2.key = e.toString();
		e2.value = "";
		e2.index = -1;
		owner.event.fireLogBackupEvent( e2 );
		owner.event.fireLogServerWarnEvent( e.toString() );
	}

	/**
	 * Unlike the warn path, this also ends by overwriting the dispatcher status with the error
	 * status.
	 */
	public final void doLogError( LogEvent e )
	{
		if ( !BackupTask2.isRunning( owner ) )
		{
			return;
		}

		// If it is an exception, then prints the message only
		Object payload = e.getPayload();
		String msg = null;
		// For an Exception payload only getMessage() is kept, so msg can be null when the
		// exception has no message; any other payload uses the event's toString().
		if ( payload instanceof Exception )
		{
			Exception ex = (Exception) payload;
			msg = ex.getMessage();
		}
		else
		{
			msg = e.toString();
		}

		BackupTask2.getServerLog( owner ).logError( msg );

		BackupLogEvent e2 = new BackupLogEvent();
		e2.key = msg;
		e2.value = "";
		e2.index = -1;
		owner.event.fireLogBackupEvent( e2 );
		// After this the status is forced to the error value; onJobResume checks for that value so
		// it never replaces it with the warning status.
		owner.event.fireLogServerErrorEvent( msg );

		// Marks the job as finished with errors
		BackupTask2.getDispatcher( owner ).status = "BS_STOP_SUCCESS_WITH_ERROR";
	}

	/**
	 * Builds a WarningEvent from the destination name and location, the backup set name, the
	 * source name and the event text as the path, then lets it read the server reply through the
	 * task's event source; the status is left unchanged.
	 */
	public final void onJobPause( LogEvent e )
	{
		if ( !BackupTask2.isRunning( owner ) )
		{
			return;
		}

		BackupDestination destination = owner.context.getBackupDestination();
		String destinationName = destination.getDestinationName();
		String destinationPath = destination.getDestinationLocation();
		String path = e.toString();
		new WarningEvent( destinationName, destinationPath, BackupTask2.getBackupSet( owner ).getBackupSetName(),
			BackupTask2.getSourceName( owner ), path, owner.context ).readServerReply( owner.event );
	}

	/**
	 * Same reply handling as onJobPause, but with a WarningStatusEvent, and it also raises the job
	 * status to a warning.
	 */
	public final void onJobResume( LogEvent e )
	{
		if ( !BackupTask2.isRunning( owner ) )
		{
			return;
		}
		BackupDestination destination = owner.context.getBackupDestination();
		String destinationName = destination.getDestinationName();
		String destinationPath = destination.getDestinationLocation();
		String path = e.toString();
		new WarningStatusEvent( destinationName, destinationPath, BackupTask2.getBackupSet( owner ).getBackupSetName(),
			BackupTask2.getSourceName( owner ), path, owner.context ).readServerReply( owner.event );

		// Error outranks warning: the warning status is set only if doLogError has not already set
		// the error status.
		if ( !BackupTask2.getDispatcher( owner ).status.equals( "BS_STOP_SUCCESS_WITH_ERROR" ) )
		{
			BackupTask2.getDispatcher( owner ).status = "BS_STOP_SUCCESS_WITH_WARNING";
		}
	}

	/**
	 * Same as onJobPause, but a NoticeEvent carries the details.
	 */
	public final void onJobSkip( LogEvent e )
	{
		if ( !BackupTask2.isRunning( owner ) )
		{
			return;
		}

		BackupDestination destination = owner.context.getBackupDestination();
		String destinationName = destination.getDestinationName();
		String destinationPath = destination.getDestinationLocation();
		String path = e.toString();
		new NoticeEvent( destinationName, destinationPath, BackupTask2.getBackupSet( owner ).getBackupSetName(), BackupTask2.getSourceName( owner ),
			path, owner.context ).readServerReply( owner.event );
	}

	/**
	 * Not gated on isRunning. It wakes the sleeper so a waiting thread notices the abort, then
	 * sets the aborted flag. The stop reason is resolved through the message resources with the
	 * event text as argument. When there is no dispatcher, only the wake-up and the flag apply.
	 */
	public final void onFileStart( LogEvent e )
	{
		BackupTask2.getSleeper( owner ).wakeUp();
		if ( BackupTask2.getDispatcher( owner ) != null )
		{
			BackupTask2.getDispatcher( owner ).setStopReason( owner.messages.getMessage( "BS_STOP_BY_SYSTEM_ERROR", e.toString() ) );
		}

		BackupTask2.setAborted( owner, true );
	}

	/**
	 * Same sequence as onFileStart, but the stop-reason key is stored as given instead of being
	 * resolved to a message.
	 */
	public final void onFileEnd( LogEvent e )
	{
		BackupTask2.getSleeper( owner ).wakeUp();
		if ( BackupTask2.getDispatcher( owner ) != null )
		{
			BackupTask2.getDispatcher( owner ).setStopReason( "BS_STOP_BY_USER" );
		}

		BackupTask2.setAborted( owner, true );
	}

	/**
	 * Wake, stop reason and abort, with the quota key stored as the reason.
	 */
	public final void onFileSkip( LogEvent e )
	{
		BackupTask2.getSleeper( owner ).wakeUp();
		if ( BackupTask2.getDispatcher( owner ) != null )
		{
			BackupTask2.getDispatcher( owner ).setStopReason( "BS_STOP_BY_QUOTA_EXCEEDED" );
		}

		BackupTask2.setAborted( owner, true );
	}

	/**
	 * Wake, stop reason and abort, with the scheduler key stored as the reason.
	 */
	public final void onFileError( LogEvent e )
	{
		BackupTask2.getSleeper( owner ).wakeUp();
		if ( BackupTask2.getDispatcher( owner ) != null )
		{
			BackupTask2.getDispatcher( owner ).setStopReason( "BS_STOP_BY_SCHEDULER" );
		}

		BackupTask2.setAborted( owner, true );
	}

	/**
	 * This and the following text handlers act only when a local copy task exists; otherwise the
	 * event is ignored. Each passes the event's text on.
	 */
	public final void onTimeout( LogEvent e )
	{
		if ( BackupTask2.getLocalCopyTask( owner ) != null )
		{
			String msg = e.toString();
			BackupTask2.getLocalCopyTask( owner ).onTimeout( msg );
		}
	}

	public final void onProgress( LogEvent e )
	{
		if ( BackupTask2.getLocalCopyTask( owner ) != null )
		{
			String msg = e.toString();
			BackupTask2.getLocalCopyTask( owner ).onProgress( msg );
		}
	}

	public final void onLimit( LogEvent e )
	{
		if ( BackupTask2.getLocalCopyTask( owner ) != null )
		{
			String msg = e.toString();
			BackupTask2.getLocalCopyTask( owner ).onLimit( msg );
		}
	}

	public final void onQuota( LogEvent e )
	{
		if ( BackupTask2.getLocalCopyTask( owner ) != null )
		{
			String msg = e.toString();
			BackupTask2.getLocalCopyTask( owner ).onQuota( msg );
		}
	}

	public final void onSnapshot( LogEvent e )
	{
		if ( BackupTask2.getLocalCopyTask( owner ) != null )
		{
			String msg = e.toString();
			BackupTask2.getLocalCopyTask( owner ).onSnapshot( msg );
		}
	}

	/**
	 * The payload is cast to FileEvent, so any other payload type throws ClassCastException. Its
	 * node, path and size are handed to the local copy task.
	 */
	public final void onMerge( LogEvent e )
	{
		if ( BackupTask2.getLocalCopyTask( owner ) != null )
		{
			FileEvent payload = (FileEvent) e.getPayload();

			BackupFile file = payload.getNode();
			String msg = payload.getPath();
			long size = payload.getSize();
			BackupTask2.getLocalCopyTask( owner ).onMerge( file, msg, size );
		}
	}

	public final void onSplit( LogEvent e )
	{
		if ( BackupTask2.getLocalCopyTask( owner ) != null )
		{
			FileEvent payload = (FileEvent) e.getPayload();

			BackupFile file = payload.getNode();
			String msg = payload.getPath();
			long size = payload.getSize();
			BackupTask2.getLocalCopyTask( owner ).onSplit( file, msg, size );
		}
	}

	/**
	 * Same FileEvent unpacking as onMerge, forwarded to onRename.
	 */
	public final void onRename( LogEvent e )
	{
		if ( BackupTask2.getLocalCopyTask( owner ) != null )
		{
			FileEvent payload = (FileEvent) e.getPayload();

			BackupFile file = payload.getNode();
			String msg = payload.getPath();
			long size = payload.getSize();
			BackupTask2.getLocalCopyTask( owner ).onRename( file, msg, size );
		}
	}

	public final void onMove( LogEvent e )
	{
		if ( BackupTask2.getLocalCopyTask( owner ) != null )
		{
			FileEvent payload = (FileEvent) e.getPayload();

			BackupFile file = payload.getNode();
			String msg = payload.getPath();
			long size = payload.getSize();
			BackupTask2.getLocalCopyTask( owner ).onMove( file, msg, size );
		}
	}

	/**
	 * Same FileEvent unpacking as onMerge, forwarded to onCopy.
	 */
	public final void onCopy( LogEvent e )
	{
		if ( BackupTask2.getLocalCopyTask( owner ) != null )
		{
			FileEvent payload = (FileEvent) e.getPayload();

			BackupFile file = payload.getNode();
			String msg = payload.getPath();
			long size = payload.getSize();
			BackupTask2.getLocalCopyTask( owner ).onCopy( file, msg, size );
		}
	}
}
