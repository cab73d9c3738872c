/*
 * Routes payload events from a backup run to its owning BackupSetThread. Log events go to the
 * local task and, as a KeyValueEntry, to the owner's backup event stream; warnings and errors also
 * set a stop code on the backup sender. Snapshot and volume messages are looked up in the owner's
 * messages and sent as info, local info and backup events alike. The timeout, progress, limit,
 * quota, snapshot and file-change handlers only forward to the remote task, and drop the event
 * when there is none.
 */
package com.ixdaria.obc;

import java.io.File;

class JobLogListener extends AbstractLogListener
{
	/** Owning BackupSetThread */
	private final BackupSetThread owner;
	
	JobLogListener(BackupSetThread owner)
	{
		this.owner = owner;
	}
	
	public final void doLogInfo(PayloadEvent pe)
	{
		BackupSetThread.getLocalTask(owner ).logInfo(pe.toString());
	}
	
	/**
	 * The same event text goes to the local log and the backup event; the stop code is set only
	 * when a backup sender exists, so a run without one just logs.
	 */
	public final void doLogWarn(PayloadEvent pe)
	{
		BackupSetThread.getLocalTask(owner ).logWarn(pe.toString());
		
		KeyValueEntry runToWEntry = new KeyValueEntry();
		runToWEntry.key = pe.toString();
		runToWEntry.value = "";
		// An empty value with index -1 is the form every backup event built in this listener uses.
		runToWEntry.index = -1;
		
		owner.event.fireLogBackupEvent(runToWEntry);
		
		if(BackupSetThread.getBackupSender(owner) != null)
		{
			BackupSetThread.getBackupSender(owner).setStopCode("BS_STOP_SUCCESS_WITH_WARNING");
		}
	}
	
	public final void doLogError(PayloadEvent pe)
	{
		Object payload = pe.getPayload();
		// An Exception payload contributes only its message, which is null for an exception
		// created without one; any other payload uses the event's own string form.
		String e = payload instanceof Exception ? ((Exception) payload).getMessage() : pe.toString();
		
		BackupSetThread.getLocalTask(owner ).logError(e);
		
		KeyValueEntry runToWEntry = new KeyValueEntry();
		runToWEntry.key = e;
		runToWEntry.value = "";
		runToWEntry.index = -1;
		
		owner.event.fireLogBackupEvent(runToWEntry);
		
		if(BackupSetThread.getBackupSender(owner) != null)
		{
			BackupSetThread.getBackupSender(owner).setStopCode("BS_STOP_SUCCESS_WITH_ERROR");
		}
	}
	
	/**
	 * Marks the owner as cancelled before setting the system-error stop code, so the cancel takes
	 * effect even when no backup sender exists.
	 */
	public final void onFileStart(PayloadEvent pe)
	{
		// Stop the process because of a system error
		BackupSetThread.setCancelled(owner, true);
		
		if(BackupSetThread.getBackupSender(owner) != null)
		{
			BackupSetThread.getBackupSender(owner).setStopCode("BS_STOP_BY_SYSTEM_ERROR");
		}
	}

	/**
	 * Works like onFileStart, but the stop code records a stop by the user.
	 */
	public final void onFileEnd(PayloadEvent pe)
	{
		// Stop the process on request of the user
		BackupSetThread.setCancelled(owner, true);
			
		if(BackupSetThread.getBackupSender(owner) != null)
		{
			BackupSetThread.getBackupSender(owner).setStopCode("BS_STOP_BY_USER");
		}
	}

	/**
	 * The message is looked up once per output, so all three outputs carry the same text for the
	 * same key.
	 */
	public final void onUploadStart(PayloadEvent pe)
	{
		owner.event.fireLogInfoEvent(owner.messages.getMessage("SC_SNAPSHOT_START"));
		owner.event.fireLogLocalInfoEvent(owner.messages.getMessage("SC_SNAPSHOT_START"));
			
		KeyValueEntry runToWEntry = new KeyValueEntry();
		runToWEntry.key = owner.messages.getMessage("SC_SNAPSHOT_START");
		runToWEntry.value = "";
		runToWEntry.index = -1;
		
		owner.event.fireLogBackupEvent(runToWEntry);
	}

	public final void onUploadEnd(PayloadEvent pe)
	{
		owner.event.fireLogInfoEvent(owner.messages.getMessage("SC_SNAPSHOT_CREATED"));
		owner.event.fireLogLocalInfoEvent(owner.messages.getMessage("SC_SNAPSHOT_CREATED"));
			
		KeyValueEntry runToWEntry = new KeyValueEntry();
		runToWEntry.key = owner.messages.getMessage("SC_SNAPSHOT_CREATED");
		runToWEntry.value = "";
		runToWEntry.index = -1;
		
		owner.event.fireLogBackupEvent(runToWEntry);
	}

	public final void onDownloadStart(PayloadEvent pe)
	{
		String vol = pe.toString();
		// The event text is a volume ID; the shadow copy maps it to a volume name and a path
		// separator is appended, so a name "C:" becomes "C:\" on Windows before it fills the
		// message.
		String volName = BackupSetThread.getShadowCopy(owner ).getIDToVolume(vol) + File.separator;
		owner.event.fireLogInfoEvent(owner.messages.getMessage("SC_SNAPSHOT_DELETE", volName));
		owner.event.fireLogLocalInfoEvent(owner.messages.getMessage("SC_SNAPSHOT_DELETE", volName));
		
		KeyValueEntry runToWEntry = new KeyValueEntry();
		runToWEntry.key = owner.messages.getMessage("SC_SNAPSHOT_DELETE", volName);
		runToWEntry.value = "";
		runToWEntry.index = -1;
			
		owner.event.fireLogBackupEvent(runToWEntry);
	}

	public final void onDownloadEnd(PayloadEvent pe)
	{
		// The raw event text, not a mapped volume name, fills the invalid-volume message.
		owner.event.fireLogInfoEvent(owner.messages.getMessage("SC_VOL_INVALID", pe.toString()));
		owner.event.fireLogLocalInfoEvent(owner.messages.getMessage("SC_VOL_INVALID", pe.toString()));
		
		KeyValueEntry runToWEntry = new KeyValueEntry();
		runToWEntry.key = owner.messages.getMessage("SC_VOL_INVALID", pe.toString());
		runToWEntry.value = "";
		runToWEntry.index = -1;
		
		owner.event.fireLogBackupEvent(runToWEntry);
	}

	/**
	 * The event text is passed as the argument of the retry message.
	 */
	public final void onCancelled(PayloadEvent pe)
	{
		String emsg = pe.toString();
		
		owner.event.fireLogInfoEvent(owner.messages.getMessage("SC_RETRY_MSG", emsg));
		owner.event.fireLogLocalInfoEvent(owner.messages.getMessage("SC_RETRY_MSG", emsg));
			
		KeyValueEntry runToWEntry = new KeyValueEntry();
		runToWEntry.key = owner.messages.getMessage("SC_RETRY_MSG", emsg);
		runToWEntry.value = "";
		runToWEntry.index = -1;
		
		owner.event.fireLogBackupEvent(runToWEntry);
	}
	
	/**
	 * Timeout, progress, limit, quota and snapshot events each pass the event text to the matching
	 * remote-task notification; without a remote task they are ignored.
	 */
	public final void onTimeout(PayloadEvent pe)
	{
		if(BackupSetThread.getRemoteTask(owner) != null)
		{
			String error = pe.toString();
			BackupSetThread.getRemoteTask(owner).notifyTimeout(error);
		}
	}
	
	public final void onProgress(PayloadEvent pe)
	{
		if(BackupSetThread.getRemoteTask(owner) != null)
		{
			String error = pe.toString();
			BackupSetThread.getRemoteTask(owner).notifyProgress(error);
		}
	}
	
	public final void onLimit(PayloadEvent pe)
	{
		if(BackupSetThread.getRemoteTask(owner) != null)
		{
			String error = pe.toString();
			BackupSetThread.getRemoteTask(owner).notifyLimit(error);
		}
	}
	
	public final void onQuota(PayloadEvent pe)
	{
		if(BackupSetThread.getRemoteTask(owner) != null)
		{
			String error = pe.toString();
			BackupSetThread.getRemoteTask(owner).notifyQuota(error);
		}
	}
	
	public final void onSnapshot(PayloadEvent pe)
	{
		if(BackupSetThread.getRemoteTask(owner) != null)
		{
			String error = pe.toString();
			BackupSetThread.getRemoteTask(owner).notifySnapshot(error);
		}
	}

	/**
	 * The payload must be a FileEvent; the cast, and so any ClassCastException, happens only when
	 * a remote task exists. Its node, new path and size are passed on unchanged, as in split,
	 * rename, move and copy.
	 */
	public final void onMerge(PayloadEvent pe)
	{
		if(BackupSetThread.getRemoteTask(owner) != null)
		{
			FileEvent evt = (FileEvent )pe.getPayload();
			BackupFile fOld = evt.getNode();
			String newName = evt.getPath();
			long size = evt.getSize();

			BackupSetThread.getRemoteTask(owner).notifyMerge(fOld, newName, size);
		}
	}
	
	public final void onSplit(PayloadEvent pe)
	{
		if(BackupSetThread.getRemoteTask(owner) != null)
		{
			FileEvent evt = (FileEvent )pe.getPayload();
			BackupFile fOld = evt.getNode();
			String newName = evt.getPath();
			long size = evt.getSize();

			BackupSetThread.getRemoteTask(owner).notifySplit(fOld, newName, size);
		}
	}

	public final void onRename(PayloadEvent pe)
	{
		if(BackupSetThread.getRemoteTask(owner) != null)
		{
			FileEvent evt = (FileEvent )pe.getPayload();
			BackupFile fOld = evt.getNode();
			String newName = evt.getPath();
			long size = evt.getSize();

			BackupSetThread.getRemoteTask(owner).notifyRename(fOld, newName, size);
		}
	}

	public final void onMove(PayloadEvent pe)
	{
		if(BackupSetThread.getRemoteTask(owner) != null)
		{
			FileEvent evt = (FileEvent )pe.getPayload();
			BackupFile fOld = evt.getNode();
			String newName = evt.getPath();
			long size = evt.getSize();

			BackupSetThread.getRemoteTask(owner).notifyMove(fOld, newName, size);
		}
	}
	
	public final void onCopy(PayloadEvent pe)
	{
		if(BackupSetThread.getRemoteTask(owner) != null)
		{
			FileEvent evt = (FileEvent )pe.getPayload();
			BackupFile fOld = evt.getNode();
			String newName = evt.getPath();
			long size = evt.getSize();

			BackupSetThread.getRemoteTask(owner).notifyCopy(fOld, newName, size);
		}
	}

	public final void onRecover(PayloadEvent pe)
	{
		Object payload = pe.getPayload();
		// Payloads other than KeyValueEntry are ignored; an entry's key and index become a
		// default-type dialog message with 0L as its last argument.
		if (payload instanceof KeyValueEntry)
		{
			owner.event.fireDialogMessageEvent(
				new TypeInfo( 
				TypeInfo.defaultType, 
				((KeyValueEntry)payload).key, 
				((KeyValueEntry)payload).getIndex(), 
				0L));
		}
	}

}
