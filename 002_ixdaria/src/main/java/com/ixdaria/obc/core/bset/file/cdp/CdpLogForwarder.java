package com.ixdaria.obc.core.bset.file.cdp;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.afc.util.LogEventListener;

public class CdpLogForwarder extends LogEventListener
{
	private final CdpUploadJob backupSet;

	public CdpLogForwarder(CdpUploadJob backupSet)
	{
		super();
		this.backupSet = backupSet;
	}

	public void onInfo(ListenerEvent e)
	{
		CdpUploadJob.getNotifier(backupSet).fireLogInfoEvent(e);
	}

	public void onWarn(ListenerEvent e)
	{
		CdpUploadJob.getNotifier(backupSet).fireLogWarnEvent(e);
	}

	public void onErrorLog(ListenerEvent e)
	{
		CdpUploadJob.getNotifier(backupSet).fireLogErrorEvent(e);
	}
}
