/*
 * Routes a backup run's log events to the owning BackupThread2. Info, warn and error messages are
 * written to the session log when one exists, then rebroadcast through owner.events as
 * BackupLogEvent records; warn and error are also fired as server events. Job pause, resume and
 * skip each build a report from the destination's directory and zone, the backup set name and the
 * session timestamp, then dispatch it through the same event hub. Error and resume also call
 * owner.waitForFile on the temp dir. Each file-level callback sets the owner's cancelled flag, and
 * timeout, progress, limit, quota and snapshot events go to the aux log if present.
 */
package com.ixdaria.obc;

class BackupLogListener8 extends AbstractLogListener
{
	/**
	 * Thread whose session log, aux log, event hub, context and cancelled flag these callbacks
	 * read or change.
	 */
	private final BackupThread2 owner;

	BackupLogListener8(BackupThread2 owner)
	{
		this.owner = owner;
	}

	public final void doLogInfo(LogEvent logEvent)
	{
		// The session log is optional; the event below is broadcast whether or not it exists.
		if ( BackupThread2.getSessionLog(owner) != null )
		{
			BackupThread2.getSessionLog(owner).info(logEvent.toString());
		}

		BackupLogEvent event = new BackupLogEvent();
		event.key = logEvent.toString();
		event.value = "";
		// Every message event built here has an empty value and index -1, so the key carries all
		// the text.
		event.index = -1;
		owner.events.fireLogBackupEvent(event);
	}

	public final void doLogWarn(LogEvent logEvent)
	{
		if ( BackupThread2.getSessionLog(owner) != null )
		{
			BackupThread2.getSessionLog(owner).warn(logEvent.toString());
		}

		BackupLogEvent event = new BackupLogEvent();
		event.key = logEvent.toString();
		event.value = "";
		event.index = -1;
		owner.events.fireLogBackupEvent(event);
		owner.events.fireLogServerWarnEvent(logEvent.toString());
	}

	public final void doLogError(LogEvent logEvent)
	{
		Object payLoad = logEvent.getPayload();
		// An Exception payload supplies its getMessage(), which can be null; any other payload
		// falls back to the event's toString().
		String errorMessage = payLoad instanceof Exception
			? ((Exception)payLoad).getMessage() : logEvent.toString();

		if ( BackupThread2.getSessionLog(owner) != null )
		{
			BackupThread2.getSessionLog(owner).error(errorMessage);
		}

		BackupLogEvent event = new BackupLogEvent();
		event.key = errorMessage;
		event.value = "";
		event.index = -1;
		owner.events.fireLogBackupEvent(event);
		owner.events.fireLogServerErrorEvent(errorMessage);
		// Runs after logging and both broadcasts, so listeners have seen the error before
		// waitForFile is called with the temp dir and "error".
		owner.waitForFile(BackupThread2.getTempDir(owner), "error");
	}

	public final void onJobPause(LogEvent logEvent)
	{
		BackupDestination destination = owner.context.getDestination();
		String dir = destination.getDir();
		String zone = destination.getZone();
		String set = BackupThread2.getBackupSetInfo(owner).getName();
		String head = BackupThread2.getTimestamp(owner);
		String message = logEvent.toString();

		// Same destination, set name and timestamp inputs as resume and skip; only the report type
		// differs.
		LogInfoFile info = new LogInfoFile(dir, zone, set, head, message, owner.context);
		info.dispatch(owner.events);
	}

	public final void onJobResume(LogEvent logEvent)
	{
		BackupDestination destination = owner.context.getDestination();
		String dir = destination.getDir();
		String zone = destination.getZone();
		String type = BackupThread2.getBackupSetInfo(owner).getName();
		String term = BackupThread2.getTimestamp(owner);
		String message = logEvent.toString();

		WarnLogFile warn = new WarnLogFile (dir, zone, type, term, message, owner.context);
		warn.dispatch(owner.events);
		// Unlike pause and skip, resume also calls waitForFile with the temp dir and "warning"
		// after dispatching.
		owner.waitForFile(BackupThread2.getTempDir(owner), "warning");
	}

	public final void onJobSkip(LogEvent logEvent)
	{
		BackupDestination destination = owner.context.getDestination();
		String dir = destination.getDir();
		String zone = destination.getZone();
		String type = BackupThread2.getBackupSetInfo(owner).getName();
		String term = BackupThread2.getTimestamp(owner);
		String message = logEvent.toString();

		InfoReport report = new InfoReport(dir, zone, type, term, message, owner.context);
		report.dispatch(owner.events);
	}

	public final void onFileStart(LogEvent logEvent)
	{
		// Each file-level callback sets the cancelled flag to true, whatever the event holds.
		BackupThread2.setCancelled(owner, true);
	}

	public final void onFileEnd(LogEvent logEvent)
	{
		BackupThread2.setCancelled(owner, true);
	}

	public final void onFileSkip(LogEvent logEvent)
	{
		BackupThread2.setCancelled(owner, true);
	}

	public final void onFileError(LogEvent logEvent)
	{
		BackupThread2.setCancelled(owner, true);
	}

	public final void onTimeout(LogEvent logEvent)
	{
		// Without an aux log the timeout event is dropped; the same holds for progress, limit,
		// quota and snapshot.
		if ( BackupThread2.getAuxLog(owner) != null )
		{
			String file = logEvent.toString();
			BackupThread2.getAuxLog(owner).logTimeout(file);
		}
	}

	public final void onProgress(LogEvent logEvent)
	{
		if ( BackupThread2.getAuxLog(owner) != null )
		{
			String file = logEvent.toString();
			BackupThread2.getAuxLog(owner).logProgress(file);
		}
	}

	public final void onLimit(LogEvent logEvent)
	{
		if ( BackupThread2.getAuxLog(owner) != null )
		{
			String file = logEvent.toString();
			BackupThread2.getAuxLog(owner).logLimit(file);
		}
	}

	public final void onQuota(LogEvent logEvent)
	{
		if ( BackupThread2.getAuxLog(owner) != null )
		{
			String file = logEvent.toString();
			BackupThread2.getAuxLog(owner).logQuota(file);
		}
	}

	public final void onSnapshot(LogEvent logEvent)
	{
		if ( BackupThread2.getAuxLog(owner) != null )
		{
			String file = logEvent.toString();
			BackupThread2.getAuxLog(owner).logSnapshot(file);
		}
	}

}
