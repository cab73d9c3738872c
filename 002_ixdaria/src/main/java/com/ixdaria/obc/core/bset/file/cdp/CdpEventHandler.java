/*
 * Turns backup-set listener events into log lines, notifier events, report requests and stop flags
 * for one CdpUploadJob. Each callback reads the event's data and writes it through the job's
 * logger, putting the job's log prefix in front when ObcLog.debug is on, and may also pass the
 * text on through the job's notifier. The warning, error and interruption callbacks also rewrite
 * the job's completionCode, so the final code depends on the order in which events arrive. An
 * error always overwrites the code, while a warning only downgrades a plain success. The report
 * callbacks build a request from the profile's host and port and send it through the notifier.
 */
package com.ixdaria.obc.core.bset.file.cdp;

import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.EventMessage;
import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.encryptedio.BackupSetSettings;
import com.ixdaria.obc.core.ObcLog;
import com.ixdaria.obc.core.bset.rpc.ReportMRequest;
import com.ixdaria.obc.core.bset.rpc.ReportSRequest;
import com.ixdaria.obc.core.bset.rpc.ReportVRequest;

import java.io.File;

class CdpEventHandler
extends BackupSetEventAdapter
{
	/**
	 * The job whose logger, notifier, dispatcher, message source, volume map and completionCode
	 * the callbacks read or change.
	 */
	private final CdpUploadJob backupSet;

	CdpEventHandler(CdpUploadJob backupSet)
	{
		super();
		this.backupSet = backupSet;
	}

	public void logInfo(ListenerEvent e)
	{
		// With ObcLog.debug on, the line is the prefix in brackets, a space and then the event
		// text, e.g. "[p] text" for prefix p; otherwise it is the bare text.
		CdpUploadJob.getLogger(backupSet).info(ObcLog.debug ? "[" + CdpUploadJob.getLogPrefix(backupSet) + "] " + e.toString() : e.toString());
	}

	public void onLogDetail(ListenerEvent e)
	{
		Object obj = e.getData();
		// An EventMessage carries its own text and cause, which are logged at info level together;
		// any other payload is logged by the event's string form at debug level only.
		if (obj instanceof EventMessage)
		{
			EventMessage mc = (EventMessage)obj;
			CdpUploadJob.getLogger(backupSet).info(ObcLog.debug ? "[" + CdpUploadJob.getLogPrefix(backupSet) + "] " + mc.getMessage() : mc.getMessage(), mc.getCause());
		}
		else
		{
			CdpUploadJob.getLogger(backupSet).debug(ObcLog.debug ? "[" + CdpUploadJob.getLogPrefix(backupSet) + "] " + e.toString() : e.toString());
		}
	}

	public void onWarning(ListenerEvent e)
	{
		String msg = "";
		Object obj = e.getData();

		if (obj instanceof EventMessage)
		{
			EventMessage mc = (EventMessage)obj;
			CdpUploadJob.getLogger(backupSet).warn(ObcLog.debug ? "[" + CdpUploadJob.getLogPrefix(backupSet) + "] " + mc.getMessage() : mc.getMessage(), mc.getCause());
			// Kept so that the server warning event below carries the same text that was logged.
			msg = mc.getMessage();
		}
		else
		{
			CdpUploadJob.getLogger(backupSet).warn(ObcLog.debug ? "[" + CdpUploadJob.getLogPrefix(backupSet) + "] " + e.toString() : e.toString());
			msg = e.toString();
		}

		CdpUploadJob.getNotifier(backupSet).fireLogServerWarnEvent(msg);

		// Only a clean success is downgraded; a code already holding an error, quota or stop state
		// is left as it is, so a warning never hides a worse outcome.
		if (backupSet.completionCode.equals("BS_STOP_SUCCESS"))
		{
			backupSet.completionCode = "BS_STOP_SUCCESS_WITH_WARNING";
		}
	}

	public void onError(ListenerEvent e)
	{
		String msg = "";
		Object obj = e.getData();

		if (obj instanceof EventMessage)
		{
			EventMessage mc = (EventMessage)obj;
			CdpUploadJob.getLogger(backupSet).error(ObcLog.debug ? "[" + CdpUploadJob.getLogPrefix(backupSet) + "] " + mc.getMessage() : mc.getMessage(), mc.getCause());
			msg = mc.getMessage();
		}
		else if (obj instanceof Exception)
		{
			Exception ex = (Exception)obj;
			// A null exception message leaves msg empty, so an empty line is logged and sent to
			// the server.
			if (ex.getMessage() != null)
			{
				msg = ex.getMessage();
			}
			CdpUploadJob.getLogger(backupSet).error(ObcLog.debug ? "[" + CdpUploadJob.getLogPrefix(backupSet) + "] " + msg : msg);
		}
		else
		{
			msg = e.toString();
			CdpUploadJob.getLogger(backupSet).error(ObcLog.debug ? "[" + CdpUploadJob.getLogPrefix(backupSet) + "] " + msg : msg);
		}

		// Set without any check, so an error replaces any earlier code, including a user or
		// scheduler stop code.
		backupSet.completionCode = "BS_STOP_SUCCESS_WITH_ERROR";
		CdpUploadJob.getNotifier(backupSet).fireLogServerErrorEvent(msg);
	}

	public void onExceptionLog(ListenerEvent e)
	{
		String msg = "";
		Object obj = e.getData();

		// Unlike onError, the exception message is taken even when null, and the completion code
		// is not touched; onExceptionInfo below does exactly the same.
		if (obj instanceof java.lang.Exception)
		{
			Exception ex = (Exception)obj;
			msg = ex.getMessage();
		}
		else
		{
			msg = e.toString();
		}

		CdpUploadJob.getLogger(backupSet).info(ObcLog.debug ? "[" + CdpUploadJob.getLogPrefix(backupSet) + "] " + msg : msg);
	}

	public void onExceptionInfo(ListenerEvent e)
	{
		String msg = "";
		Object obj = e.getData();

		if (obj instanceof java.lang.Exception)
		{
			Exception ex = (Exception)obj;
			msg = ex.getMessage();
		}
		else
		{
			msg = e.toString();
		}

		CdpUploadJob.getLogger(backupSet).info(ObcLog.debug ? "[" + CdpUploadJob.getLogPrefix(backupSet) + "] " + msg : msg);
	}

	public void onReportV(ListenerEvent e)
	{
		BackupSetSettings bss = backupSet.profile.getSettings();
		String host = bss.getHost();
		String port = bss.getPort();
		// The event's string form is used as the job id carried by the report.
		String jobId = e.toString();

		// The request carries the server host and port, the set name, the job's log prefix, the
		// job id and the profile; onReportM and onReportS build theirs the same way.
		ReportVRequest r =
			new ReportVRequest(host, port, backupSet.backupSet.getName(), CdpUploadJob.getLogPrefix(backupSet), jobId, backupSet.profile);

		r.send(CdpUploadJob.getNotifier(backupSet));
	}

	public void onReportM(ListenerEvent e)
	{
		BackupSetSettings bss = backupSet.profile.getSettings();
		String host = bss.getHost();
		String port = bss.getPort();
		String jobId = e.toString();

		ReportMRequest r =
			new ReportMRequest(host, port, backupSet.backupSet.getName(), CdpUploadJob.getLogPrefix(backupSet), jobId, backupSet.profile);

		r.send(CdpUploadJob.getNotifier(backupSet));
	}

	public void onInterruptedByUser(ListenerEvent e)
	{
		// Stops the dispatcher, records the user stop code and raises the stop-requested flag;
		// onInterruptedBySystem does the same but keeps the current completion code.
		CdpUploadJob.getDispatcher(backupSet).stop();

		backupSet.completionCode = "BS_STOP_BY_USER";
		CdpUploadJob.setStopRequested(backupSet, true);
	}

	public void onInterruptedByQuota(ListenerEvent e)
	{
		// The error is sent only for the first quota event; once the code is
		// BS_STOP_BY_QUOTA_EXCEEDED, later events only set the same code and flag again. Unlike
		// the other interrupts, the dispatcher is not stopped here.
		if (!backupSet.completionCode.equals("BS_STOP_BY_QUOTA_EXCEEDED"))
		{
			CdpUploadJob.getNotifier(backupSet).fireLogErrorEvent(e.getData().toString());
		}

		backupSet.completionCode = "BS_STOP_BY_QUOTA_EXCEEDED";

		CdpUploadJob.setStopQuota(backupSet, true);
	}

	public void onInterruptedBySystem(ListenerEvent e)
	{
		CdpUploadJob.getDispatcher(backupSet).stop();
		CdpUploadJob.setStopRequested(backupSet, true);
	}

	public void onInterruptedByScheduler(ListenerEvent e)
	{
		CdpUploadJob.getDispatcher(backupSet).stop();

		// Scheduler stops get their own code, so the outcome can be told apart from a user stop.
		backupSet.completionCode = "BS_STOP_BY_SCHEDULER";
		CdpUploadJob.setStopRequested(backupSet, true);
	}

	public void onReportS(ListenerEvent e)
	{
		// ReportS
		BackupSetSettings bss = backupSet.profile.getSettings();
		String host = bss.getHost();
		String port = bss.getPort();
		String jobId = e.toString();

		ReportSRequest r =
			new ReportSRequest(host, port, backupSet.backupSet.getName(), CdpUploadJob.getLogPrefix(backupSet), jobId, backupSet.profile);

		r.send(CdpUploadJob.getNotifier(backupSet));
	}

	public void onHiddenInfo(ListenerEvent e)
	{
		String msg = e.toString();
		CdpUploadJob.getNotifier(backupSet).fireLogHideInfoEvent(msg);
	}

	public void onSnapshotStart(ListenerEvent e)
	{
		// The snapshot-start text is wrapped in the general message template before it is sent.
		String tmp = CdpUploadJob.getMessageSource(backupSet).getMessage("SC_SNAPSHOT_START");
		String msg = CdpUploadJob.getMessageSource(backupSet).getMessage("BS_GENERAL_MSG_WITH_SYMBOL", tmp);
		CdpUploadJob.getNotifier(backupSet).fireLogInfoEvent(msg);
	}

	public void onSnapshotCreated(ListenerEvent e)
	{
		String msg = CdpUploadJob.getMessageSource(backupSet).getMessage("SC_SNAPSHOT_CREATED");
		CdpUploadJob.getNotifier(backupSet).fireLogInfoEvent(msg);
	}

	public void onSnapshotDelete(ListenerEvent e)
	{
		String vol = e.toString();
		// The event carries a volume id; the job's volume map turns it into a volume name, and a
		// path separator is added so the message names the volume root.
		vol = CdpUploadJob.getVolumeMap(backupSet).getIDToVolume(vol);
		vol += File.separator;
		String msg = CdpUploadJob.getMessageSource(backupSet).getMessage("SC_SNAPSHOT_DELETE", vol);
		CdpUploadJob.getNotifier(backupSet).fireLogInfoEvent(msg);
	}

	public void onVolumeInvalid(ListenerEvent e)
	{
		String msg = CdpUploadJob.getMessageSource(backupSet).getMessage("SC_VOL_INVALID", e.toString());
		CdpUploadJob.getNotifier(backupSet).fireLogWarnEvent(msg);
	}

	public void onVolumeInvalidWarn(ListenerEvent e)
	{
		// Produces the same warning as onVolumeInvalid.
		String msg = CdpUploadJob.getMessageSource(backupSet).getMessage("SC_VOL_INVALID", e.toString());
		CdpUploadJob.getNotifier(backupSet).fireLogWarnEvent(msg);
	}

	public void onRetry(ListenerEvent e)
	{
		String msg = e.toString();
		String log = CdpUploadJob.getMessageSource(backupSet).getMessage("SC_RETRY_MSG", msg);
		CdpUploadJob.getNotifier(backupSet).fireLogInfoEvent(log);
	}

	public void onUserDoesNotExist(ListenerEvent e)
	{
		// The user-state callbacks only record one of CdpUserManager's STATE constants on the job;
		// nothing is logged or stopped here.
		CdpUploadJob.setStopState(backupSet, CdpUserManager.STATE_NOT_EXIST);
	}

	public void onUserLocked(ListenerEvent e)
	{
		CdpUploadJob.setStopState(backupSet, CdpUserManager.STATE_LOCKED);
	}

	public void onUserSuspended(ListenerEvent e)
	{
		CdpUploadJob.setStopState(backupSet, CdpUserManager.STATE_SUSPENDED);
	}

	public void onDebug(ListenerEvent e)
	{
		// Debug events are forwarded as whole event objects, and only while ObcLog.debug is on.
		if (ObcLog.debug)
		{
			CdpUploadJob.getNotifier(backupSet).fireLogInfoEvent(e);
		}
	}
}
