/*
 * Turns restore events into state changes and progress reports on its RestoreProcessor. The warn
 * and error callbacks set the key of the final stop message, and the last call wins.
 * doSetCurrentFile marks the restore as stopped by the user and stops the tracker, while
 * doSetCurrentFileSize stores a size that doSetProgressDetail later prints. doSetTotalCount
 * recomputes percent done, speed, bandwidth and time left, and sends them through the owner's
 * reporter.
 */
package com.ixdaria.obc;

/**
 * Tracks the restore events of a restore processor.
 */
class RestoreEventListener extends RestoreEventAdapter2
{
    private final RestoreProcessor owner;

    private RestoreEventListener(RestoreProcessor owner)
    {
        this.owner = owner;
    }

    public final void doLogWarn(LogEvent evt)
    {
        owner.stopMessageKey = "RESTORE_STOP_SUCCESS_WITH_WARNING";
    }


    public final void doLogError(LogEvent evt)
    {
        owner.stopMessageKey = "RESTORE_STOP_SUCCESS_WITH_ERROR";
    }


    public final void doSetCurrentFile(LogEvent evt)
    {
        owner.stopMessageKey = "RESTORE_STOP_BY_USER";
        RestoreProcessor.setCancelled(owner, true);
        if (RestoreProcessor.getTracker(owner) != null)
        {
            RestoreProcessor.getTracker(owner).stop("");
        }

    }

    public final void doSetCurrentFileSize(LogEvent evt)
    {
        // The payload must be a Long; this value is the size that the next doSetProgressDetail
        // reports.
        RestoreProcessor.setElapsedMark(owner, (Long) evt.getPayload());
    }


    public final void doSetProgressDetail(LogEvent evt)
    {
        String name = evt.toString();
        String msg = RestoreProcessor.getRes().getMessage("RESTORE_MGR_FILE_DOWNLOADED", name, SizeFormatter2.formatBinarySizeAuto(RestoreProcessor.getElapsedMark(owner)));
        owner.reporter.fireLogInfo(msg);
    }


    public final void doSetTotalCount(LogEvent evt)
    {
        // Nothing is computed while the total byte count is negative.
        if (evt != null && RestoreProcessor.getTotalBytes(owner) >= 0)
        {
            // A payload of -1 keeps the previous byte count, and a negative count is then clamped
            // to 0.
            if (((Long) evt.getPayload()).longValue() != -1)
            {
                RestoreProcessor.setProgressBytes(owner, (Long) evt.getPayload());
            }
            RestoreProcessor.setProgressBytes(owner, RestoreProcessor.getProgressBytes(owner) > 0 ? RestoreProcessor.getProgressBytes(owner) : 0);
            long tmp = RestoreProcessor.getSkippedBytes(owner) + RestoreProcessor.getProgressBytes(owner);
            // Example: 5,000,000 skipped plus 15,000,000 restored out of 40,000,000 gives 50%;
            // while nothing has been counted the old percentage stays.
            RestoreProcessor.setProgress(owner, tmp > 0 ? ((float) tmp) / RestoreProcessor.getTotalBytes(owner) * 100 : RestoreProcessor.getProgress(owner));
            IdMapping.debug("doSetRestoreDialog", " download size" + RestoreProcessor.getProgressBytes(owner));
            IdMapping.debug("doSetRestoreDialog", " Total download size" + RestoreProcessor.getTotalBytes(owner));
            // % finished
            owner.reporter.fireStartBackup(new Float(RestoreProcessor.getProgress(owner)));

            // elapsed seconds, without the time spent waiting for retries
            long elapsedMs = (System.currentTimeMillis() - RestoreProcessor.getStartTime(owner) - BlockRequestSender.getTotalWaitTime()) / 1000;

            // Example: 15,000,000 bytes over 100 s gives 150,000 B/s and 1,200,000 bits/s; the
            // 20,000,000 bytes left then give an eta of 133 s.
            long speed = elapsedMs > 0 ? RestoreProcessor.getProgressBytes(owner) / elapsedMs : 0; // B/S
            long bandwidth = elapsedMs > 0 ? RestoreProcessor.getProgressBytes(owner) * 8 / elapsedMs : 0; //Bits/S

            //Estimated Time Remaining
            long remains = RestoreProcessor.getTotalBytes(owner) - tmp; //in Byte.

            long eta = speed > 0 ? (remains / speed) : 0; // Second

            if (eta == 0)
            {
                eta = remains > 0 ? 1 : 0; // at least one second while bytes remain
            }
            LongRange range = new LongRange();
            range.timeLeft = eta;
            range.bytesLeft = remains;
            owner.reporter.fireStartLocal(range);

            // start carries the restored bytes, end the restored file count and count the skipped
            // file count.
            BlockRange2 br = new BlockRange2();
            br.start = RestoreProcessor.getProgressBytes(owner);
            br.end = new Integer(RestoreProcessor.getRestoredCount(owner)).longValue();
            br.count = new Integer(RestoreProcessor.getSkippedCount(owner)).longValue();

            owner.reporter.fireEndLocal(br);
            owner.reporter.fireStartFile(new Long(bandwidth));
        }
    }

    RestoreEventListener(RestoreProcessor owner, DescendingIdComparator descendingidcomparator)
    {
        this(owner);
    }
}
