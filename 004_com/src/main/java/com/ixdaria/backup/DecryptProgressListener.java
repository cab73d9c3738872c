/*
 * Adapts decryption callbacks into updates on the DecryptManager's progressListener. Byte counts
 * become total and progress updates plus a per-file log line, and elapsed-time ticks become status
 * text. It also reports a percentage of the manager's counter against the expected total.
 */
package com.ixdaria.backup;

import java.io.File;

/**
 * <code>FileSizeStats</code> implementer that reports decryption progress
 * to the listener of a <code>DecryptManager</code>.
 */
class DecryptProgressListener implements FileSizeStats
{

    File file;
    long totalSize;
    String lastMessage;
    long bytesDone;
    private final DecryptManager manager;

    DecryptProgressListener(DecryptManager manager, File src, long totalSize)
    {
        this.manager = manager;
        bytesDone = 0;
        this.file = src;
        this.totalSize = totalSize;
        lastMessage = "";
    }

    public final void handle(long bytesexpected, long bytesdone)
    {
        this.bytesDone = bytesdone;

        // Total and progress both receive the same sum, so the bar reads as complete for the bytes
        // reported so far.
        manager.progressListener.updateTotal(new Long(bytesexpected + this.bytesDone));
        manager.progressListener.updateProgress(new Long(bytesexpected + this.bytesDone));
        manager.progressListener.logMessage(DecryptManager.res.getMessage("DECRYPT_MGR_DECRYPTING", file.getAbsolutePath()), "", -1);
    }

    public final void handle(int timeDiff)
    {
        String msg = DecryptManager.res.getMessage("BS_GENERAL_PROCESS_SMSG", "Decrypting", new Integer(timeDiff), file.getAbsolutePath());

        // Identical status text is not re-sent, so repeated ticks with the same elapsed time cause
        // no extra updates.
        if (!lastMessage.equals(msg))
        {
            manager.progressListener.updateStatus(msg);
            lastMessage = msg;
        }
    }

    public final long getSizeBytes()
    {
        return DecryptManager.getCounter(manager).getTotal();
    }

    public final long getTimestamp()
    {
        return DecryptManager.timestamp;
    }

    public final int getFileCount()
    {
        // A float ratio scaled to percent, for example 250 of 1000 bytes gives 25. A totalSize of
        // zero yields Integer.MAX_VALUE, or 0 when the count is also zero.
        return (int) (((float) getSizeBytes() / totalSize) * 100);
    }
}
