/*
 * Progress hooks for jobs without local copy: the total percent is fired as a total local copy
 * percent event, and the uploaded info is an UploadedInfo of done bytes and completed count, as in
 * the base class.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.UploadedInfo;

/**
 * Tracks the transfer progress for a backup job without local copy.
 */
public class UploadRateTracker extends TransferRateTracker
{

	public UploadRateTracker(BackupSetEvent sink)
	{
		super(sink);
	}
	
	protected void fireTotalPercent(int percent)
	{
		event.fireSetTotalLocalCopyPercentEvent(new Integer(percent));
	}

	protected void fireUploadedInfo(long totalCount, long doneBytes)
	{
		UploadedInfo uploadInfo = new UploadedInfo();		
		uploadInfo.bytes = doneBytes;
		uploadInfo.count = totalCount;
		event.fireSetUploadedInfoEvent(uploadInfo);			
	}

}
