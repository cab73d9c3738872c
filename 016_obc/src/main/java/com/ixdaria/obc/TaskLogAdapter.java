/*
 * Receives log events from a backup run and acts on them for one BackupJob. Message, info, warning
 * and error events go to the job's logger; warnings and errors also go to its event dispatcher and
 * change the job's stop code. Start events send job-start requests, and stop events set stop codes
 * and flags, cancelling both workers for user, scheduler and silent stops. When
 * BackupLogger.debugEnabled is set, logged text is prefixed with the job name in brackets. All job
 * state is reached through static BackupJob accessors taking the owner, plus its appContext and
 * backupSet fields.
 */
package com.ixdaria.obc;

import java.io.File;

/**
 * Log adapter that forwards log events to the owning backup job.
 */
class TaskLogAdapter extends LogAdapter
{
	private final BackupJob owner;
	
	TaskLogAdapter(BackupJob owner)
	{
		this.owner = owner;
	}

	public final void logMessage(LogEvent event)
	{
		// With debug on, a job named "Daily" and event text "x" give "[Daily] x"; with debug off,
		// just "x".
		String param = BackupLogger.debugEnabled ? "[" + BackupJob.getJobName(owner) + "] " + event.toString() : event.toString();

		BackupJob.getLogger(owner).log(param);
	}

	public final void doLogInfo(LogEvent e)
	{
		String param = BackupLogger.debugEnabled ? "[" + BackupJob.getJobName(owner) + "] " + e.toString() : e.toString();

		BackupJob.getLogger(owner).info(param);
	}

	public final void doLogWarn(LogEvent e)
	{
		String param = BackupLogger.debugEnabled ? "[" + BackupJob.getJobName(owner) + "] " + e.toString() : e.toString();

		BackupJob.getLogger(owner).warn(param);

		// The dispatcher gets the unprefixed event text, not the logged string.
		BackupJob.getEventDispatcher(owner).fireLogServerWarnEvent(e.toString());

		// Upgrades only a BS_STOP_SUCCESS code, so a user stop or an earlier error code is kept;
		// nothing happens while no stop status exists.
		if (BackupJob.getStopStatus(owner) != null && BackupJob.getStopStatus(owner).getStopCode().equals("BS_STOP_SUCCESS"))
		{ BackupJob.getStopStatus(owner).setStopCode("BS_STOP_SUCCESS_WITH_WARNING"); }
	}

	public final void doLogError(LogEvent e)
	{
		// An Exception payload contributes its getMessage text; any other payload falls back to
		// the event's own text.
		Object exception = e.getData();
		String logErrorMessage = "";
		if (exception instanceof Exception)
		{
			Exception ee = (Exception) exception;
			logErrorMessage = ee.getMessage();
		}
		else
		{
			logErrorMessage = e.toString();
		}
		String param = BackupLogger.debugEnabled ? "[" + BackupJob.getJobName(owner) + "] " + logErrorMessage : logErrorMessage;
		BackupJob.getLogger(owner).error(param);

		// Unlike a warning, an error overwrites whatever stop code is set, user and scheduler
		// stops included, before the error event is fired.
		if (BackupJob.getStopStatus(owner) != null)
		{ BackupJob.getStopStatus(owner).setStopCode("BS_STOP_SUCCESS_WITH_ERROR"); }
		BackupJob.getEventDispatcher(owner).fireLogServerErrorEvent(logErrorMessage);
	}

	public final void logExceptionInfo(LogEvent e)
	{
		Object exception = e.getData();
		String logExceptionMessage = "";
		if (exception instanceof Exception)
		{
			Exception ee = (Exception) exception;
			logExceptionMessage = ee.getMessage();
		}
		else
		{
			logExceptionMessage = e.toString();
		}
		String param = BackupLogger.debugEnabled ? "[" + BackupJob.getJobName(owner) + "] " + logExceptionMessage : logExceptionMessage;
		// Written with the logger's plain log call, not error, so the job's stop code is left
		// alone.
		BackupJob.getLogger(owner).log(param);
	}

	public final void logExceptionMessage(LogEvent e)
	{
		Object exception = e.getData();
		String logExceptionMessage = "";
		if (exception instanceof Exception)
		{
			Exception ee = (Exception) exception;
			logExceptionMessage = ee.getMessage();
		}
		else
		{
			logExceptionMessage = e.toString();
		}
		String param = BackupLogger.debugEnabled ? "[" + BackupJob.getJobName(owner) + "] " + logExceptionMessage : logExceptionMessage;
		// Same steps as logExceptionInfo: the exception message, or the event text, is logged
		// without touching the stop code.
		BackupJob.getLogger(owner).log(param);
	}

	public final void startFileJob(LogEvent e)
	{
		XmlCodecHolder param1 = owner.appContext.getCodecHolder();
		String param2 = param1.getMessage();
		String param3 = param1.getVersion();
		String param4 = e.toString();

		// The request carries the codec holder's message and version, the backup set id, the job
		// name and the event text, and is sent through the job's event dispatcher.
		FileJobStartRequest jobStartReq = new FileJobStartRequest(param2, param3, owner.backupSet.getId(), BackupJob.getJobName(owner), param4, owner.appContext);
		jobStartReq.send(BackupJob.getEventDispatcher(owner));
	}

	public final void startCdpJob(LogEvent e)
	{
		XmlCodecHolder param1 = owner.appContext.getCodecHolder();
		String param2 = param1.getMessage();
		String param3 = param1.getVersion();
		String param4 = e.toString();

		CdpJobStartRequest jobStartReq = new CdpJobStartRequest(param2, param3, owner.backupSet.getId(), BackupJob.getJobName(owner), param4, owner.appContext);
		jobStartReq.send(BackupJob.getEventDispatcher(owner));
	}

	public final void stopByUser(LogEvent e)
	{
		// Both workers are cancelled before the stop code and stopped flag are set.
		BackupJob.getMainWorker(owner).cancel();
		BackupJob.getSecondaryWorker(owner).cancel();
		
		if (BackupJob.getStopStatus(owner) != null)
		{ BackupJob.getStopStatus(owner).setStopCode("BS_STOP_BY_USER"); }
		BackupJob.setStopped(owner, true);
	}

	public final void stopByQuotaExceeded(LogEvent e)
	{
		if (BackupJob.getStopStatus(owner) != null)
		{ BackupJob.getStopStatus(owner).setStopCode("BS_STOP_BY_QUOTA_EXCEEDED"); }
		// Unlike the other stops, the workers are not cancelled here; only the code and the quota
		// flag are set.
		BackupJob.setQuotaExceeded(owner, true);
	}

	public final void stopSilently(LogEvent e)
	{
		BackupJob.getMainWorker(owner).cancel();
		BackupJob.getSecondaryWorker(owner).cancel();
		// Cancels the workers and sets the stopped flag but leaves the stop code unchanged.
		BackupJob.setStopped(owner, true);
	}

	public final void stopByScheduler(LogEvent e)
	{
		BackupJob.getMainWorker(owner).cancel();
		BackupJob.getSecondaryWorker(owner).cancel();
		if (BackupJob.getStopStatus(owner) != null)
		{ BackupJob.getStopStatus(owner).setStopCode("BS_STOP_BY_SCHEDULER"); }
		BackupJob.setStopped(owner, true);
	}

	public final void startReportJob(LogEvent e)
	{
		XmlCodecHolder param1 = owner.appContext.getCodecHolder();
		String param2 = param1.getMessage();
		String param3 = param1.getVersion();
		String param4 = e.toString();

		ReportJobStartRequest jobStartReq = new ReportJobStartRequest(param2, param3, owner.backupSet.getId(), BackupJob.getJobName(owner), param4, owner.appContext);
		jobStartReq.send(BackupJob.getEventDispatcher(owner));
	}

	public final void logHideInfo(LogEvent e)
	{
		String param = e.toString();
		// Goes straight to the dispatcher, never to the logger, and gets no job-name prefix.
		BackupJob.getEventDispatcher(owner).fireLogHideInfoEvent(param);
	}

	public final void logSnapshotStart(LogEvent e)
	{
		// The snapshot-start text is wrapped in the general message format before being fired as
		// info.
		String param = BackupJob.getMessages(owner).format("BS_GENERAL_MSG_WITH_SYMBOL", BackupJob.getMessages(owner).getString("SC_SNAPSHOT_START"));
		BackupJob.getEventDispatcher(owner).fireLogInfoEvent(param);

	}

	public final void logSnapshotCreated(LogEvent e)
	{
		String param = BackupJob.getMessages(owner).getString("SC_SNAPSHOT_CREATED");
		BackupJob.getEventDispatcher(owner).fireLogInfoEvent(param);

	}

	public final void logSnapshotDelete(LogEvent e)
	{
		String paramTmp;
		String param;

		paramTmp = e.toString();
		// The event text is taken as a snapshot ID, mapped to its volume, and the platform file
		// separator is appended.
		paramTmp = BackupJob.getSnapshotManager(owner).getIDToVolume(paramTmp) + File.separator;
		param = BackupJob.getMessages(owner).format("SC_SNAPSHOT_DELETE", paramTmp);
		BackupJob.getEventDispatcher(owner).fireLogInfoEvent(param);

	}

	public final void logVolumeInvalid(LogEvent e)
	{
		String param = BackupJob.getMessages(owner).format("SC_VOL_INVALID", e.toString());
		BackupJob.getEventDispatcher(owner).fireLogWarnEvent(param);

	}

	public final void logVolumeWarning(LogEvent e)
	{
		// Uses the same SC_VOL_INVALID message and warning event as logVolumeInvalid.
		String param = BackupJob.getMessages(owner).format("SC_VOL_INVALID", e.toString());
		BackupJob.getEventDispatcher(owner).fireLogWarnEvent(param);

	}

	public final void logRetry(LogEvent e)
	{
		String paramTmp = e.toString();
		String param = BackupJob.getMessages(owner).format("SC_RETRY_MSG", paramTmp);
		BackupJob.getEventDispatcher(owner).fireLogInfoEvent(param);

	}

	public final void doDialogMessage(LogEvent event)
	{
		// The payload is cast to DialogMessage, and nothing is shown while the job has no dialog
		// handler.
		DialogMessage dmsg = (DialogMessage) event.getData();
		if (BackupJob.getDialogHandler(owner) != null)
		{
			BackupJob.getDialogHandler(owner).showDialog(dmsg.getTitle(), dmsg.getText(), dmsg.getMessageType(), dmsg.getOptionType());
		}
	}

	public final void enableResume(LogEvent e)
	{
		BackupJob.setResumable(owner, true);
	}
	
	public final void logDebug(LogEvent e)
	{
		if (BackupLogger.debugEnabled)
		{
			// Passes the event object itself, not its text, and only while debug logging is on.
			BackupJob.getEventDispatcher(owner).fireLogInfoEvent(e);
		}
	}
}
