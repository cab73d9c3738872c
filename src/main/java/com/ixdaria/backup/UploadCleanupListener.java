package com.ixdaria.backup;

import com.ixdaria.afc.event.UtilEventObject;
import com.ixdaria.afc.util.UtilEventListener;

/**
 * Passes what the utility classes report while the backup command uploads its files (for example
 * a file that could not be read) to the command's job log.
 */
public class UploadCleanupListener implements UtilEventListener
{
	private final BackupSetCmd owner;

	public UploadCleanupListener(BackupSetCmd owner)
	{
		this.owner = owner;
	}

	public void onInfo(UtilEventObject e)
	{
		owner.eventSink.fireLogInfoEvent(e.getObject());
	}

	public void onWarning(UtilEventObject e)
	{
		owner.eventSink.fireLogWarnEvent(e.getObject());
	}

	public void onError(UtilEventObject e)
	{
		owner.eventSink.fireLogErrorEvent(e.getObject());
	}
}
