/*
 * Progress tracker chosen when BackupToLocalTask is built with doCopy false. It reports percent
 * through the local-copy percent event, as LocalCopyProgressTracker does, and reports transfer
 * counts through UploadedInfo exactly as the base ProgressTracker does.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.UploadedInfo;

public class UploadProgressTracker extends ProgressTracker
{
    public UploadProgressTracker(BackupSetEvent evt)
    {
        super(evt);
    }


    protected void fireTotalPercent(int percent)
    {
        event.fireSetTotalLocalCopyPercentEvent(new Integer(percent));
    }


    protected void fireTransferInfo(long otherCount, long trasferBytes, long dirCount, long linkCount)
    {
        UploadedInfo transInfo = new UploadedInfo();
        transInfo.bytes = trasferBytes;
        transInfo.fileCount = otherCount;
        transInfo.dirCount = dirCount;
        transInfo.linkCount = linkCount;
        event.fireSetUploadedInfoEvent(transInfo);
    }

}
