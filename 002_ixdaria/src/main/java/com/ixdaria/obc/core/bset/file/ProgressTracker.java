/*
 * Keeps the running tallies of a backup job and turns them into progress events. Tasks register
 * items as they are queued (recordEntry, addBytes) and mark them done as they finish (countItem,
 * addTransferred). doAction2() rolls the 64-slot throughput buffer and fires percent, rate,
 * time-left and transfer-info events from those tallies. Every item other than a new or updated
 * file is weighed as a flat 2048 bytes on both the expected and the done side, so totals and
 * progress stay comparable. Subclasses change only where percent and transfer info are sent.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.TimeLeftInfo;
import com.ixdaria.afc.event.UploadedInfo;
import com.ixdaria.afc.util.PeriodicWorker;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.encryptedio.FileTaskType;

import java.util.Arrays;

/**
 * Tracks backup progress counts and byte totals and, on every tick, fires percent, transfer rate,
 * time-left and transfer-info events. Mutators and doAction2() are synchronized on this tracker.
 */
public class ProgressTracker extends PeriodicWorker
{
    private final static String knownExtensions[] = new String[] {"aac", "aif", "aifc", "aiff", "avi", "asf", "asx", "au", "cda", "emf", "divx", "gif", "ivf",
                                                                 "jfif", "jpeg", "jpg", "m4v", "mid", "midi", "mov", "mp3", "mpg", "m1v", "mp2",
                                                                 "mp2v", "mpa", "mpe", "mpeg", "mpv2", "qt", "rmi", "png", "ra", "ram", "rjs", "rm",
                                                                 "r.mm", "rsml", "rv", "smi", "smil", "snd", "ssm", "wav", "wax", "wm", "wma", "wmd",
                                                                 "wmf", "wmp", "wms", "wmv", "wmx", "wmz", "wvx", "iso", "vmdk", "gz", "zip", "bz2", "rar"};

    static
    {
        Arrays.sort(knownExtensions);
    }

    // Circular buffer of bytes handled per tick, -1 marks a slot not yet used
    protected int[] slotBytes = new int[64];
    /**
     * Slot being filled during the current tick. doAction2() advances it and wraps from 63 back to 0,
     * so the buffer holds the last 64 ticks.
     */
    protected int slotIndex = 0;

    protected BackupSetEvent event;

    /**
     * Each kind of item has a registered count, raised or lowered by recordEntryWithDelta as work
     * is queued or withdrawn, and a done count raised by countItem. For new items, newFileCount
     * and newFileBytes are registered and otherCount is done, while transferredBytes and
     * transferredGuessBytes come from addTransferred.
     */
    private int newFileCount = 0;
    private long newFileBytes = 0;
    private int otherCount = 0;
    private long transferredBytes = 0;
    private long transferredGuessBytes = 0;

    private int newDirCount = 0;
    private int dirCount = 0;

    private int newLinkCount = 0;
    private int linkCount = 0;

    private int newLinkDirCount = 0;
    private int linkDirCount = 0;

    /**
     * For delete tasks, updatedFileCount and updatedFileBytes are registered and otherFileCount
     * and otherFileBytes are done; the scanned counters below are the done side for directories
     * and links.
     */
    private int updatedFileCount = 0;
    private long updatedFileBytes = 0;
    private int otherFileCount = 0;
    private long otherFileBytes = 0;

    private int updatedDirCount = 0;
    private int scannedDirCount = 0;

    private int updatedLinkCount = 0;
    private int scannedLinkCount = 0;

    private int updatedLinkDirCount = 0;
    private int scannedLinkDirCount = 0;

    /**
     * For update tasks, deltaFileCount and deltaBytes are registered and deltaOtherCount is done,
     * while the two transferred fields come from addTransferred.
     */
    private int deltaFileCount = 0;
    private long deltaBytes = 0;
    private int deltaOtherCount = 0;
    private long deltaTransferredBytes = 0;
    private long deltaTransferredGuessBytes = 0;

    /**
     * Copy tasks are tallied in the permission fields, move tasks in the resource fields and
     * permission-update tasks in the moved fields. In each group, the Scan fields are the done
     * side.
     */
    private int permissionCount = 0;
    private long permissionBytes = 0;
    private int permissionScanCount = 0;
    private long permissionScanBytes = 0;

    private int movedCount = 0;
    private long movedBytes = 0;
    private int movedScanCount = 0;
    private long movedScanBytes = 0;

    private int resourceCount = 0;
    private long resourceBytes = 0;
    private int resourceScanCount = 0;
    private long resourceScanBytes = 0;

    /**
     * Fed only by addTotal and addDone, and used only for the delta percent fired in doAction2().
     */
    private long totalProgress = 0;
    /**
     * Sum of the values passed to addDone; doAction2 fires it as a percentage of totalProgress.
     */
    private long deltaDone = 0;

    /**
     * Set when the tracker is constructed; getCurrentRate averages over the time since then.
     */
    private long startTime = System.currentTimeMillis();

    public ProgressTracker(BackupSetEvent evt)
    {
        super(500);
        this.event = evt;

        // Every slot starts at -1, the value getAverageSlotBytes leaves out of the average.
        for (int i = 0; i < slotBytes.length; i++)
        {
            slotBytes[i] = -1;
        }
    }

    public synchronized void addBytes(FileTaskType type, long len)
    {
        // Only new and update types add bytes; any other type is ignored.
        if (type.isNew())
        {
            newFileBytes += len;
        }
        else if (type.isUpdate())
        {
            deltaBytes += len;
        }
    }

    public synchronized void recordEntry(BackupFile localFile, boolean isRegister)
    {
        recordEntryWithDelta(localFile, isRegister, 0);
    }

    public synchronized void recordEntryWithDelta(BackupFile localFile, boolean isRegister, long deltaSize)
    {
        // In the new and delete branches, links to directories are checked first, then other
        // file-system objects, then directories, and only then plain files, so a link is never
        // counted as a file.
        FileTaskType taskType = localFile.getTaskType();
        if (taskType.isNew())
        {
            if (localFile.isFileSystemObjectToDir())
            {
                if (isRegister) newLinkDirCount++;
                else newLinkDirCount--;
            }
            else if (localFile.isFileSystemObject())
            {
                if (isRegister) newLinkCount++;
                else newLinkCount--;
            }
            else if (localFile.isDir())
            {
                if (isRegister) newDirCount++;
                else newDirCount--;
            }
            else if (isRegister)
            {
                newFileCount++;
                if (localFile.hasGuessChecksum())
                {
                    newFileBytes += localFile.getGuessChecksumSize();
                }
                else
                {
                    newFileBytes += localFile.getFileSize();
                }
            }
            else
            {
                // Withdrawing a new file that has a guessed checksum size keeps it counted and
                // swaps the guess for deltaSize. For example, a guess of 1000 and a deltaSize of
                // 400 add -600, leaving 400 in newFileBytes for this file.
                if (localFile.hasGuessChecksum())
                {
                    newFileBytes += deltaSize - localFile.getGuessChecksumSize();
                }
                else
                {
                    newFileCount--;
                    newFileBytes -= localFile.getFileSize();
                }
            }
        }
        else if (taskType.isUpdate())
        {
            if (isRegister)
            {
                deltaFileCount++;
                deltaBytes += localFile.getFileSize();
            }
            else
            {
                // For updates, a deltaSize of 0 withdraws the file completely. Any other deltaSize
                // keeps the file counted and swaps its full size for deltaSize, e.g. size 5000 and
                // deltaSize 1200 add -3800.
                if (deltaSize == 0) deltaFileCount--;
                deltaBytes += deltaSize - localFile.getFileSize();
            }
        }
        else if (taskType.isDelete())
        {
            if (localFile.isFileSystemObjectToDir())
            {
                if (isRegister) updatedLinkDirCount++;
                else updatedLinkDirCount--;
            }
            else if (localFile.isFileSystemObject())
            {
                if (isRegister) updatedLinkCount++;
                else updatedLinkCount--;
            }
            else if (localFile.isDir())
            {
                if (isRegister) updatedDirCount++;
                else updatedDirCount--;
            }
            else if (isRegister)
            {
                updatedFileCount++;
                updatedFileBytes += localFile.getFileSize();
            }
            else
            {
                updatedFileCount--;
                updatedFileBytes -= localFile.getFileSize();
            }
        }
        else if (taskType.isCopy())
        {
            if (isRegister)
            {
                permissionCount++;
                permissionBytes += localFile.getFileSize();
            }
            else
            {
                permissionCount--;
                permissionBytes -= localFile.getFileSize();
            }
        }
        else if (taskType.isMove())
        {
            if (isRegister)
            {
                resourceCount++;
                resourceBytes += localFile.getFileSize();
            }
            else
            {
                resourceCount--;
                resourceBytes -= localFile.getFileSize();
            }
        }
        else if (taskType.isPermissionUpdate())
        {
            if (isRegister)
            {
                movedCount++;
                movedBytes += localFile.getFileSize();
            }
            else
            {
                movedCount--;
                movedBytes -= localFile.getFileSize();
            }
        }
    }

    public synchronized void addTransferred(BackupFile localFile, long size, long guessSize)
    {
        FileTaskType taskType = localFile.getTaskType();
        if (taskType.isNew())
        {
            // Only plain files that are not file-system objects carry byte counts, and their
            // guessed size also goes into the current throughput slot.
            if (localFile.isFile() && !localFile.isFileSystemObject())
            {
                transferredBytes += size;
                transferredGuessBytes += guessSize;

                slotBytes[slotIndex] += guessSize;
            }
        }
        else if (taskType.isUpdate())
        {
            if (localFile.isFile() && !localFile.isFileSystemObject())
            {
                deltaTransferredBytes += size;
                deltaTransferredGuessBytes += guessSize;

                slotBytes[slotIndex] += guessSize;
            }
        }
    }

    public synchronized void removeTransferred(BackupFile localFile, long size, long guessSize)
    {
        // Only the byte totals are reduced; the throughput slot keeps the bytes it already
        // received.
        FileTaskType taskType = localFile.getTaskType();
        if (taskType.isNew())
        {
            if (localFile.isFile() && !localFile.isFileSystemObject())
            {
                transferredBytes -= size;
                transferredGuessBytes -= guessSize;
            }
        }
        else if (taskType.isUpdate())
        {
            if (localFile.isFile() && !localFile.isFileSystemObject())
            {
                deltaTransferredBytes -= size;
                deltaTransferredGuessBytes -= guessSize;
            }
        }
    }

    public synchronized void countItem(BackupFile localFile)
    {
        FileTaskType taskType = localFile.getTaskType();
        if (taskType.isNew())
        {
            // Each done item other than a new or updated file adds a flat 2048 to the current
            // slot, the same weight getTransferredCount gives it in getBytes.
            if (localFile.isFileSystemObjectToDir())
            {
                linkDirCount++;

                slotBytes[slotIndex] += 2048; // This is rough guess
            }
            else if (localFile.isFileSystemObject())
            {
                linkCount++;

                slotBytes[slotIndex] += 2048; // This is rough guess
            }
            else if (localFile.isDir())
            {
                dirCount++;

                slotBytes[slotIndex] += 2048; // This is rough guess
            }
            else if (!localFile.isChecksumPairFile()) otherCount++;
        }
        else if (taskType.isUpdate())
        {
            // As in the new-file branch, checksum pair files are not counted as done.
            if (!localFile.isChecksumPairFile()) deltaOtherCount++;
        }
        else if (taskType.isDelete())
        {
            slotBytes[slotIndex] += 2048; // This is rough guess

            if (localFile.isFileSystemObjectToDir())
            {
                scannedLinkDirCount++;
            }
            else if (localFile.isFileSystemObject())
            {
                scannedLinkCount++;
            }
            else if (localFile.isDir())
            {
                scannedDirCount++;
            }
            else
            {
                otherFileCount++;
                otherFileBytes += localFile.getFileSize();
            }
        }
        else if (taskType.isCopy())
        {
            slotBytes[slotIndex] += 2048; // This is rough guess

            permissionScanCount++;
            permissionScanBytes += localFile.getFileSize();
        }
        else if (taskType.isMove())
        {
            slotBytes[slotIndex] += 2048; // This is rough guess

            resourceScanCount++;
            resourceScanBytes += localFile.getFileSize();
        }
        else if (taskType.isPermissionUpdate())
        {
            slotBytes[slotIndex] += 2048; // This is rough guess

            movedScanCount++;
            movedScanBytes += localFile.getFileSize();
        }
    }

    protected synchronized void doAction2()
    {
        // Moves to the next slot, wrapping after 64, and clears it if it holds bytes from the
        // previous pass. A slot still at -1 stays out of the average.
        slotIndex++;

        if (slotIndex == slotBytes.length)
        {
            slotIndex = 0;
        }

        if (slotBytes[slotIndex] > 0)
        {
            slotBytes[slotIndex] = 0;
        }

        // Percent is done bytes over expected bytes, e.g. 512 of 2048 gives 25; when nothing is
        // expected it stays 0.
        long allSize = getTotalSize();
        long transedSize = getBytes(false);
        long guesstransedSize = getBytes(true);
        long left = allSize - transedSize;
        int percentV = 0;
        if (allSize != 0)
        {
            percentV = (int)((transedSize * 100) / allSize);
        }
        long bytePerSecV = getAverageSlotBytes();

        // compRatio is the ratio of guessed to actual bytes, scaled by 8192; for example it is
        // 8192 when the guessed bytes equal the actual bytes.
        int compactionRatio = 1 << 13;
        int compRatio = 0;
        if (transedSize != 0)
        {
            compRatio = (int)(guesstransedSize * compactionRatio / transedSize);
        }

        long timeLeftV = 0;
        if (bytePerSecV != 0)
        {
            // With compRatio 8192, (left * 8192) >> 10 equals left * 8, matching the factor of 8
            // that getAverageSlotBytes applies. For example, left 16384 at a rate value of 16384
            // gives 8.
            timeLeftV = ((left * compRatio) >> 10) / bytePerSecV;
        }

        TimeLeftInfo timeLeftInfoV = new TimeLeftInfo();
        timeLeftInfoV.bytesLeft = left;
        timeLeftInfoV.timeLeft = timeLeftV;

        fireTotalPercent(percentV);

        event.fireSetTransferRateEvent(new Long(bytePerSecV));

        event.fireSetEstimatedTimeLeftInfoEvent(timeLeftInfoV);

        fireTransferInfo(getOtherCount(), transedSize, getDirCount(), getLinkCount());

        // Fired only once addTotal has given a positive total. The division is done in longs, so
        // deltaDone 1 of 3 gives 33, not 33.3.
        if(totalProgress > 0)
        {
            float delta = deltaDone * 100L / totalProgress;
            Float newDelta = new Float(delta);
            event.fireSetTotalDeltaPercentEvent(new Integer(newDelta.intValue()));
        }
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

    protected void fireTotalPercent(int percent)
    {
        event.fireSetTotalPercentEvent(new Integer(percent));
    }

    protected void fireFinalInfo()
    {
        // Forces time left to zero and percent to 100, then reports the overall rate since
        // startTime instead of the slot average.
        TimeLeftInfo timeLeftV = new TimeLeftInfo();
        timeLeftV.bytesLeft = 0;
        timeLeftV.timeLeft = 0;
        event.fireSetEstimatedTimeLeftInfoEvent(timeLeftV);
        event.fireSetTotalPercentEvent(new Integer(100));

        long bytePerSecV = getCurrentRate();

        event.fireSetTransferRateEvent(new Long(bytePerSecV));
    }

    public long getBytes(boolean isCompressed)
    {
        // Every done item counted by getTransferredCount weighs 2048 bytes (<< 11), e.g. 3
        // finished directories add 6144. isCompressed chooses guessed file bytes rather than
        // actual ones.
        long bytes = getTransferredCount() << 11;
        if (isCompressed)
        {
            bytes += transferredGuessBytes + deltaTransferredGuessBytes;
        }
        else
        {
            bytes += transferredBytes + deltaTransferredBytes;
        }

        return bytes;
    }

    public int getAllCount()
    {
        // Counts done items only: files, directories and links finished so far.
        return getOtherCount() + getDirCount() + getLinkCount();
    }

    public int getOtherCount()
    {
        return otherCount + otherFileCount + deltaOtherCount + permissionScanCount + movedScanCount + resourceScanCount;
    }

    public int getDirCount()
    {
        return dirCount + scannedDirCount;
    }

    public int getLinkCount()
    {
        return linkCount + linkDirCount + scannedLinkCount + scannedLinkDirCount;
    }

    // Total size
    public long getTotalSize()
    {
        // Mirrors getBytes on the registered side: each item from getChangedCount weighs 2048,
        // plus the new and update file bytes. So 3 queued directories add 6144 here, and add 6144
        // again in getBytes once they are done.
        return (getChangedCount() << 11) + newFileBytes + deltaBytes;
    }

    public int getNewCount()
    {
        // Registered files from new and update tasks, plus every other registered item.
        return newFileCount + deltaFileCount + getChangedCount();
    }

    protected int getChangedCount()
    {
        return newLinkCount + newLinkDirCount + updatedLinkCount + updatedLinkDirCount + updatedFileCount + permissionCount + movedCount + resourceCount + newDirCount + updatedDirCount;
    }

    protected int getTransferredCount()
    {
        // Unlike getAllCount, this leaves out done new and update files, because their bytes are
        // counted directly.
        return linkCount + linkDirCount + scannedLinkCount + scannedLinkDirCount + otherFileCount + permissionScanCount + movedScanCount + resourceScanCount + dirCount + scannedDirCount;
    }

    protected long getAverageSlotBytes()
    {
        int count = 0;
        int total = 0;

        for (int i = 0; i < slotBytes.length; i++)
        {
            if (slotBytes[i] >= 0)
            {
                count++;
                total += slotBytes[i];
            }
        }

        // Slots at -1 are skipped. The mean slot value is doubled and then multiplied by 8, e.g.
        // four used slots totalling 4096 give 1024, then 2048, then 16384.
        int result = ((count == 0) ? 0 : ((total / count) << 1));
        return result << 3;
    }

    protected long getCurrentRate()
    {
        long bytes = getBytes(true);

        long timeTaken = System.currentTimeMillis() - startTime;
        // Guessed bytes per 1000 ms since startTime, multiplied by 8; e.g. 4096 bytes after 2000
        // ms give 2048, then 16384. Zero elapsed time yields 0.
        long bytePerSec = ((timeTaken == 0) ? 0 : (1000 * bytes / timeTaken));
        return bytePerSec << 3;
    }

    public int getNewFileCount() { return newFileCount; }
    public int getNewDirCount() { return newDirCount; }
    public int getUpdatedFileCount() { return updatedFileCount; }
    public int getNewLinkCount() { return newLinkCount + newLinkDirCount; }

    public int getUpdatedDirCount() { return updatedDirCount; }
    public int getUpdatedLinkCount() { return updatedLinkCount + updatedLinkDirCount; }

    public int getSkippedFileCount() { return deltaFileCount; }

    /**
     * getDeletedCount returns the permission-update registrations and getMovedCount returns the
     * move registrations, following the field mapping in recordEntryWithDelta.
     */
    public int getDeletedCount() { return movedCount; }

    public int getMovedCount() { return resourceCount; }

    public synchronized void addDone(long value)
    {
        deltaDone += value;
    }

    public synchronized void addTotal(long value)
    {
        totalProgress += value;
    }

    // The request generator and its tasks call the methods above by these names.

    public void updateCount(BackupFile localFile, boolean isRegister) { recordEntry(localFile, isRegister); }
    public void countFile(BackupFile localFile, boolean isRegister) { recordEntry(localFile, isRegister); }
    public void addFile(BackupFile localFile, boolean isRegister, long deltaSize) { recordEntryWithDelta(localFile, isRegister, deltaSize); }
    public void addProgress(BackupFile localFile, long size, long guessSize) { addTransferred(localFile, size, guessSize); }
    public void revertProgress(BackupFile localFile, long size, long guessSize) { removeTransferred(localFile, size, guessSize); }
    public void fileCompleted(BackupFile localFile) { countItem(localFile); }
    public void markDone(BackupFile localFile) { countItem(localFile); }
    public void addToTotal(FileTaskType type, long len) { addBytes(type, len); }
    public void addDeltaSourceSize(long value) { addTotal(value); }
    public void addDeltaSize(long value) { addDone(value); }
    public long getJobStartTime() { return startTime; }
    public void markFileDone(BackupFile localFile) { countItem(localFile); }
    public void markFileResult(BackupFile localFile, boolean isRegister) { recordEntry(localFile, isRegister); }
    public void markStatus(BackupFile localFile, boolean isRegister) { recordEntry(localFile, isRegister); }
    /**
     * getDeletedFileCount and getDeletedDirCount read the delete registrations, while
     * getPermissionCount and getMovedFileCount return the same values as getDeletedCount and
     * getMovedCount.
     */
    public int getDeletedFileCount() { return updatedFileCount; }
    public int getDeletedDirCount() { return updatedDirCount; }
    public int getDeletedLinkCount() { return getUpdatedLinkCount(); }
    public int getPermissionCount() { return movedCount; }
    public int getMovedFileCount() { return resourceCount; }

    // The blocks sent carry the running counts in this order: all items, new items, bytes sent,
    // bytes expected.
    public long getTotalFiles() { return getAllCount(); }
    public long getTotalBytes(boolean isCompressed) { return getBytes(isCompressed); }
    /**
     * getUploadedBytes, getBackupTime and getUploadCount all return the expected total size, while
     * getBackupFileSize and getFileSize return the registered item count from getNewCount.
     */
    public long getUploadedBytes() { return getTotalSize(); }
    public long getBackupFileCount() { return getAllCount(); }
    public long getBackupFileSize() { return getNewCount(); }
    public long getBackupStats(boolean isCompressed) { return getBytes(isCompressed); }
    public long getBackupTime() { return getTotalSize(); }
    public long getFileCount() { return getAllCount(); }
    public long getFileSize() { return getNewCount(); }
    public long getUploadSize(boolean isCompressed) { return getBytes(isCompressed); }
    public long getUploadCount() { return getTotalSize(); }
}
