/*
 * Relays log and job events from a listener to the owning BackupJob. The three log methods write
 * to the job's pipe helper when there is one, and always fire a log backup entry on the job's
 * backup-set event. Warnings and errors also fire the matching server event, and errors mark the
 * job status. Pause, resume and skip build records from server and backup-set details and send
 * them through the same event. The file callbacks set the job's interrupted flag, and the I/O
 * callbacks forward to the job's IoLog when present.
 */
package com.ixdaria.obc;

class LogListenerAdapter extends AbstractLogListener
{
	private final BackupJob owner;

	LogListenerAdapter(BackupJob owner)
	{
		this.owner = owner;
	}

	/**
	 * Each entry carries the message as its key, an empty value and index -1. The pipe helper is
	 * fetched twice, once for the null check and once for the call.
	 */
	public final void doLogInfo(PayloadEvent event)
	{
		if (owner.getPipeHelper(owner) != null)
		{
			owner.getPipeHelper(owner).logInfo(event.toString());
		}
		KeyValueEntry entry = new KeyValueEntry();
        entry.key = event.toString();
        entry.value = "";
        entry.index = -1;
        owner.backupSetEvent.fireLogBackupEvent(entry);
	}

	public final void doLogWarn(PayloadEvent event)
	{
		if (owner.getPipeHelper(owner) != null)
		{
			owner.getPipeHelper(owner).logWarn(event.toString());
		}
		KeyValueEntry entry = new KeyValueEntry();
        entry.key = event.toString();
        entry.value = "";
        entry.index = -1;
        owner.backupSetEvent.fireLogBackupEvent(entry);
		owner.backupSetEvent.fireLogServerWarnEvent(event.toString());
	}

	/**
	 * For an Exception payload the text is its getMessage instead of the event's toString. That
	 * same text goes to the pipe, the backup entry and the server error event, and then the status
	 * under the job's log directory is set to error.
	 */
	public final void doLogError(PayloadEvent event)
	{
		String s;
		Object obj = event.getPayload();
		if (obj instanceof Exception)
		{
			s = ((Exception) obj).getMessage();
		}
		else
		{
			s = event.toString();
		}
		if (owner.getPipeHelper(owner) != null)
		{
			owner.getPipeHelper(owner).logError(s);
		}
		KeyValueEntry entry = new KeyValueEntry();
        entry.key = s;
        entry.value = "";
        entry.index = -1;
        owner.backupSetEvent.fireLogBackupEvent(entry);
		owner.backupSetEvent.fireLogServerErrorEvent(s);
		owner.updateStatus(owner.getLogDir(owner), "error");
	}

	/**
	 * Pause sends a LogInfoRecord, resume a LogWarnEntry that also sets the status to warning, and
	 * skip a LogErrorRemoteTask. Each is built from the user name, server address, host name,
	 * backup timestamp, event text and job context.
	 */
	public final void onJobPause(PayloadEvent event)
	{		
		ServerInfo siHost = owner.context.getServerInfo();
		String siUsername = siHost.getUserName();
		String siServerAddress = siHost.getServerAddress();
		String siHostName = owner.getBackupSet(owner).getHostName();
		long backupSetTimeStamp = owner.getBackupTimestamp(owner);
		String eventObject = event.toString();
		LogInfoRecord backupRecord = new LogInfoRecord(siUsername, siServerAddress, siHostName, backupSetTimeStamp, eventObject, owner.context);
		backupRecord.sendInfo(owner.backupSetEvent);
	}

	public final void onJobResume(PayloadEvent event)
	{
		ServerInfo siHost = owner.context.getServerInfo();
		String siUsername = siHost.getUserName();
		String siServerAddress = siHost.getServerAddress();
		String siHostName = owner.getBackupSet(owner).getHostName();
		long backupSetTimeStamp = owner.getBackupTimestamp(owner);
		String eventObject = event.toString();
		LogWarnEntry backupRecord = new LogWarnEntry(siUsername, siServerAddress, siHostName, backupSetTimeStamp, eventObject, owner.context);
		backupRecord.sendWarning(owner.backupSetEvent);
        owner.updateStatus(owner.getLogDir(owner), "warning");
	}

	public final void onJobSkip(PayloadEvent event)
	{
        ServerInfo siHost = owner.context.getServerInfo();
        String siUsername = siHost.getUserName();
        String siServerAddress = siHost.getServerAddress();
        String siHostName = owner.getBackupSet(owner).getHostName();
        long backupSetTimeStamp = owner.getBackupTimestamp(owner);
        String eventObject = event.toString();
        LogErrorRemoteTask backupRecord = new LogErrorRemoteTask(siUsername, siServerAddress, siHostName, backupSetTimeStamp, eventObject, owner.context);
        backupRecord.sendError(owner.backupSetEvent);
	}

	/**
	 * All four file callbacks set the interrupted flag to true, start and end included.
	 */
	public final void onFileStart(PayloadEvent event)
	{
		owner.setInterrupted(owner, true);
	}

	public final void onFileEnd(PayloadEvent event)
	{
		owner.setInterrupted(owner, true);
	}

    public final void onFileSkip(PayloadEvent event)
    {
        owner.setInterrupted(owner, true);
    }

    public final void onFileError(PayloadEvent event)
    {
        owner.setInterrupted(owner, true);
    }
	
	/**
	 * These callbacks do nothing when the job has no IoLog; otherwise the event text goes to the
	 * matching log method.
	 */
	public final void onTimeout(PayloadEvent event)
	{		
		if (owner.getIoLog(owner) != null)
		{
			String str = event.toString();
			owner.getIoLog(owner).logTimeout(str);
		}
	}
	
	public final void onProgress(PayloadEvent event)
	{		
		if (owner.getIoLog(owner) != null)
		{
			String str = event.toString();
			owner.getIoLog(owner).logProgress(str);
		}
	}
	
	public final void onLimit(PayloadEvent event)
	{		
		if (owner.getIoLog(owner) != null)
		{
			String str = event.toString();
			owner.getIoLog(owner).logLimit(str);
		}
	}
	
	public final void onQuota(PayloadEvent event)
	{		
		if (owner.getIoLog(owner) != null)
		{
			String str = event.toString();
			owner.getIoLog(owner).logQuota(str);
		}
	}
	
	public final void onSnapshot(PayloadEvent event)
	{		
		if (owner.getIoLog(owner) != null)
		{
			String str = event.toString();
			owner.getIoLog(owner).logSnapshot(str);
		}
	}
}
