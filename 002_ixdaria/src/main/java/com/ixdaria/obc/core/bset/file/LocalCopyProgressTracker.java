/*
 * Progress tracker for local copy jobs. The base tallies and tick logic stay the same, but percent
 * goes out as a local-copy percent event and transfer counts go out as LocalCopiedInfo instead of
 * UploadedInfo.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LocalCopiedInfo;

public class LocalCopyProgressTracker extends ProgressTracker
{
    public LocalCopyProgressTracker(BackupSetEvent evt)
    {
        super(evt);
    }

    protected void fireTotalPercent(int percent)
    {
        event.fireSetTotalLocalCopyPercentEvent(new Integer(percent));
    }

    protected void fireTransferInfo(long otherCount, long trasferBytes, long dirCount, long linkCount)
    {
        LocalCopiedInfo copiedInfo = new LocalCopiedInfo();
        copiedInfo.fileCount = otherCount;
        copiedInfo.bytes = trasferBytes;
        copiedInfo.dirCount = dirCount;
        copiedInfo.linkCount = linkCount;
        event.fireSetLocalCopiedInfoEvent(copiedInfo);
    }
}
