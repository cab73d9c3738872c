/*
 * Reports local copy progress by overriding the two event hooks of TransferRateTracker, so the
 * periodic updates fire the total local copy percent and a LocalCopiedInfo holding the completed
 * count and bytes.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LocalCopiedInfo;

/** 
 *	Performs transfer tracking for the local copy progress (separate
 * from uploads).
 */
public class LocalCopyRateTracker extends TransferRateTracker
{

	public LocalCopyRateTracker(BackupSetEvent sink)
	{
		super(sink);
	}
	
	protected void fireTotalPercent(int percent)
	{
		event.fireSetTotalLocalCopyPercentEvent(new Integer(percent));
	}
	
	protected void fireUploadedInfo(long totalCount, long doneBytes)
	{
		LocalCopiedInfo uploadInfo = new LocalCopiedInfo();					
		uploadInfo.count = totalCount;
		uploadInfo.bytes = doneBytes;						
		event.fireSetLocalCopiedInfoEvent(uploadInfo);			
	}	

}
