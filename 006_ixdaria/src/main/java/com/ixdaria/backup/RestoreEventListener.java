/*
 * Turns restore job events into log output and an outcome for the owning RestoreFilesCmd. Every
 * event's text goes to the job reporter and, when enabled, to AppLog. Warn, error and stop events
 * also set job.destPath, which RestoreFilesCmd.run hands to handleStatus once the restore ends.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.UtilEventObject;
import com.ixdaria.obc.core.AppLog;

class RestoreEventListener extends BaseEventListener
{
	private final RestoreFilesCmd owner;
	
	RestoreEventListener(RestoreFilesCmd cmd)
	{
		owner = cmd;
	}
	
	public void onInfo(UtilEventObject evt)
	{
		if (AppLog.enabled) AppLog.log("Info", evt.toString());
		owner.reporter.logInfo(evt.toString());
	}

	public void onWarn(UtilEventObject evt)
	{
		owner.reporter.logWarn(evt.toString());
		if (AppLog.enabled) AppLog.log("Warn", evt.toString());
		// Only a normal outcome is replaced, so a warning never overwrites an earlier error or
		// stop.
		if (owner.job.destPath.equals(owner.job.statusNormal))
			owner.job.destPath = owner.job.statusWarn;
	}

	public void onError(UtilEventObject evt)
	{
		Object srcObj = evt.getValue();
		if (AppLog.enabled) AppLog.log("Error", evt.toString());
		String msg = (srcObj instanceof Exception) ? ((Exception)srcObj).getMessage() : evt.toString();
		owner.reporter.logError(msg);
		owner.job.destPath = owner.job.statusError;
	}

	public void onStop(UtilEventObject evt)
	{
		owner.job.paused = true;
		owner.job.destPath = owner.job.statusStop;
	}
}
