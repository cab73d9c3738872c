/*
 * Relays log events from the source's event handler to the job's backup set event. Info, warn and
 * error events are localized through the job, fired as the matching log event, then fired again as
 * a BackupLogInfo record; debug events take the same path only while AppLog.debug is set. Local
 * copy events are dispatched by the type of their data.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.MessageEvent;
import com.ixdaria.afc.event.BackupLogInfo;
import com.ixdaria.afc.event.LogAdapter;
import com.ixdaria.afc.event.ProcessInfo;
import com.ixdaria.afc.event.ProcessProgress;
import com.ixdaria.afc.event.UtilEventObject;
import com.ixdaria.obc.core.AppLog;

/**
 * <p>Forwards the log events of the job's source to the
 * backup set event.</p>
 */
class JobLogListener extends LogAdapter
{
	private final FileBackupJob job;

	JobLogListener(FileBackupJob job)
	{
		super();
		this.job = job;
	}

	public void onInfo(UtilEventObject originalEvent)
	{
		String localizedMsg = job.localizeMessage(originalEvent.toString());
		job.backupSetEvent.fireLogInfoEvent(localizedMsg);
		// Each handler fires two events per message: the plain log event first, then this record.
		BackupLogInfo bkpEvent = new BackupLogInfo();
		bkpEvent.message = localizedMsg;
		bkpEvent.detail = "";
		// Empty detail and code -1 are fixed for every record built in this class.
		bkpEvent.code = -1;
		job.backupSetEvent.fireLogBackupEvent(bkpEvent);
	}

	public void onDebug(UtilEventObject originalEvent)
	{
		// With AppLog.debug off, debug events are dropped entirely: neither the log event nor the
		// record is fired.
		if (AppLog.debug)
		{		
		  String localizedMsg = job.localizeMessage(originalEvent.toString());
		  job.backupSetEvent.fireLogInfoEvent(localizedMsg);
  		BackupLogInfo bkpEvent = new BackupLogInfo();
  		bkpEvent.message = localizedMsg;
  		bkpEvent.detail = "";
  		bkpEvent.code = -1;
  		job.backupSetEvent.fireLogBackupEvent(bkpEvent); 		  
		}
	}

	public void onWarn(UtilEventObject originalEvent)
	{
		String localizedMsg = job.localizeMessage(originalEvent.toString());
		job.backupSetEvent.fireLogWarnEvent(localizedMsg);
  	BackupLogInfo bkpEvent = new BackupLogInfo();
  	bkpEvent.message = localizedMsg;
  	bkpEvent.detail = "";
  	bkpEvent.code = -1;
  	job.backupSetEvent.fireLogBackupEvent(bkpEvent);
	}

	public void onError(UtilEventObject originalEvent)
	{
		String localizedMsg = job.localizeMessage(originalEvent.toString());
		job.backupSetEvent.fireLogErrorEvent(localizedMsg);
  	BackupLogInfo bkpEvent = new BackupLogInfo();
  	bkpEvent.message = localizedMsg;
  	bkpEvent.detail = "";
  	bkpEvent.code = -1;
  	job.backupSetEvent.fireLogBackupEvent(bkpEvent);
	}

	/**
	 * Forwards local copy info, local process progress and action
	 * messages to the backup set event.
	 */
	public void onLocalCopy(UtilEventObject e)
	{
		Object infoEvent = e.getData();
		// Only ProcessInfo, ProcessProgress and MessageEvent data are forwarded; any other data,
		// null included, is ignored.
		if (infoEvent instanceof ProcessInfo)
			job.backupSetEvent.fireLogLocalCopyInfoEvent(infoEvent);
		else
		if(infoEvent instanceof ProcessProgress)
		{
			job.backupSetEvent.fireSetLocalProcessEvent(infoEvent);
		}
		else
		if(infoEvent instanceof MessageEvent)
		{
			MessageEvent info = (MessageEvent)infoEvent;
			job.backupSetEvent.fireLogInfoEvent(info);
		}
	}

}
