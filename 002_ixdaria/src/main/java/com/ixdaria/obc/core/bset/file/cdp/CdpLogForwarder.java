/*
 * Relays utility info, warning and error events to the matching log events of one CdpUploadJob's
 * event source, passing on the original event object rather than its text.
 */
package com.ixdaria.obc.core.bset.file.cdp;

import com.ixdaria.afc.event.UtilEventObject;
import com.ixdaria.afc.util.UtilEventAdapter;

public class CdpLogForwarder extends UtilEventAdapter
{
	private final CdpUploadJob backupSet;

	public CdpLogForwarder(CdpUploadJob backupSet)
	{
		super();
		this.backupSet = backupSet;
	}

	public void onInfo(UtilEventObject e)
	{
		CdpUploadJob.getEvent(backupSet).fireLogInfoEvent(e);
	}

	public void onWarning(UtilEventObject e)
	{
		CdpUploadJob.getEvent(backupSet).fireLogWarnEvent(e);
	}

	public void onError(UtilEventObject e)
	{
		CdpUploadJob.getEvent(backupSet).fireLogErrorEvent(e);
	}
}
