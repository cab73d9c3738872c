package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.ListenerEvent;

/**
 * Prints the log events of a {@link BackupSetUploader} and keeps its stop result: a warning turns
 * a plain success into success with warning, an error into success with error, and an interruption
 * by the quota or the system stops it so.
 */
class StopStatusListener extends BackupSetEventAdapter
{
	private final BackupSetUploader uploader;

	StopStatusListener(BackupSetUploader uploader)
	{
		this.uploader = uploader;
	}

	public void onInfo(ListenerEvent e)
	{
		System.out.println(e.toString());
	}

	public void onWarning(ListenerEvent e)
	{
		System.out.println(e.toString());
		if ("BS_STOP_SUCCESS".equals(uploader.getStopResult()))
		{
			uploader.setStopResult("BS_STOP_SUCCESS_WITH_WARNING");
		}
	}

	public void onError(ListenerEvent e)
	{
		System.out.println(e.toString());
		if (uploader.getStopResult().startsWith("BS_STOP_SUCCESS"))
		{
			uploader.setStopResult("BS_STOP_SUCCESS_WITH_ERROR");
		}
	}

	public void onInterruptedByQuota(ListenerEvent e)
	{
		uploader.setStopResult("BS_STOP_BY_QUOTA_EXCEEDED");
	}

	public void onInterruptedBySystem(ListenerEvent e)
	{
		System.out.println(e.toString());
		uploader.setStopResult("BS_STOP_BY_SYSTEM_ERROR");
	}
}
