/*
 * Maps log callbacks onto the stop state of a RequestGenerator by writing its stopStatus, stopped
 * and requestQueue fields directly. The warning callback changes nothing. The error and skip
 * callbacks set the error status, and resume raises the status only to the warning status, so the
 * error status is never lowered. The remaining stop callbacks each set their own status, mark the
 * generator as stopped and stop every queued request. onSchedule turns the byte range carried by
 * an event into percent, time-left, uploaded-size and transfer-rate events.
 */
package com.ixdaria.obc;

/**
 * <b><i>not public</i></b>
 * <p>
 * Sets the stop status of a backup task in response to log events and reports the
 * transfer progress.
 */
class BackupStatusListener extends AbstractLogListener
{
    private final RequestGenerator base;
    
    BackupStatusListener(RequestGenerator base)
    {
        this.base = base;
    }
    
    public final void doLogWarn(LogEvent evt)
    {
        // warnings do not change the stop status
    }

    public final void doLogError(LogEvent evt)
    {
        base.stopStatus = "BS_STOP_SUCCESS_WITH_ERROR";
    }

    public final void onJobResume(LogEvent evt)
    {
        if (!"BS_STOP_SUCCESS_WITH_ERROR".equals(base.stopStatus))
            base.stopStatus = "BS_STOP_SUCCESS_WITH_WARNING";
    }

    public final void onJobSkip(LogEvent evt)
    {
        base.stopStatus = "BS_STOP_SUCCESS_WITH_ERROR";
    }    
    
    public final void onFileError(LogEvent evt)
    {
        base.stopStatus=  "BS_STOP_BY_SCHEDULER";
        base.stopped = true;
        base.requestQueue.stopAll();
    }

    /**
     * This is the only stop callback that also clears the progress message, and only when
     * deltaProgress is set.
     */
    public final void onFileEnd(LogEvent evt)
    {
        base.stopStatus=  "BS_STOP_BY_USER";
        base.stopped = true;
        
        if (base.deltaProgress != null)
            base.deltaProgress.setMessage("");
        base.requestQueue.stopAll();
    }

    public final void onFileStart(LogEvent evt)
    {
        base.stopStatus=  "BS_STOP_BY_SYSTEM_ERROR";
        base.stopped = true;
        base.requestQueue.stopAll();
    }

    public final void onRetry(LogEvent evt)
    {
        base.stopStatus = "BS_STILL_RUNNING";
        base.stopped = true;        
        base.requestQueue.stopAll();
    }

    public final void onDirEnd(LogEvent evt)
    {
        base.stopStatus = "BS_STOP_BY_QUOTA_EXCEEDED";
        base.stopped = true;
        base.requestQueue.stopAll();
    }

    public final void onSchedule(LogEvent evt)
    {
        if(evt == null) 
            return;
        
        // nothing to report while the total size is unknown
        if (base.totalBytes <= 0)
            return;
        
        // The range offset is taken as the bytes uploaded so far; for example, offset 250 with
        // totalBytes 1000 gives 0.25, which is reported as 25.0.
        ByteRange range = (ByteRange) evt.getPayload();
        long processed = range.length;        
        long uploadedBytes = range.offset;
        float percentage = 0;
        if (uploadedBytes > 0)
            percentage = ((float) uploadedBytes) / base.totalBytes;
        base.eventHandler.fireSetTotalPercentEvent(new Float(100 * percentage));

        // The elapsed time excludes the total wait time of BlockRequestSender; with 250 bytes
        // uploaded over 5 seconds the rate is 50 bytes per second, the bitrate is 400, and 750
        // remaining bytes give an estimate of 15 seconds.
        long elapsedTimeInSec = (System.currentTimeMillis() - base.startTime 
                - BlockRequestSender.getTotalWaitTime()) / 1000;
        long transferRate = 0;
        if (elapsedTimeInSec > 0)
            transferRate = (uploadedBytes / elapsedTimeInSec);
        long bitrate = 0;
        if (elapsedTimeInSec > 0)
            bitrate = 8 * uploadedBytes / elapsedTimeInSec;
        
        long remainingBytes = base.totalBytes - uploadedBytes;
        long estimatedSecondsLeft = transferRate > 0 ? (remainingBytes / transferRate) : 0;
        
        if (uploadedBytes < base.totalBytes)
        {
            // TimeRange carries the seconds left in startTime and the remaining bytes in endTime,
            // and SizeRange carries the uploaded bytes in min and the processed file count in max.
            TimeRange timeRange = new TimeRange();
            timeRange.startTime = estimatedSecondsLeft;
            timeRange.endTime = remainingBytes;
            base.eventHandler.fireSetEstimatedTimeLeftInfoEvent(timeRange);        
            SizeRange sizeRange = new SizeRange();
            sizeRange.min = uploadedBytes;
            sizeRange.max = new Integer(base.processedFiles).longValue();
            base.eventHandler.fireSetUploadedInfoEvent(sizeRange);        
            base.eventHandler.fireSetTransferRateEvent(new Long(bitrate));
        }
        else
        {
            // Once the upload reaches the total, no rate event is fired, the remaining amount is
            // reported as 0 and the uploaded size shown is dataBytes.
            TimeRange timeRange = new TimeRange();
            timeRange.startTime = estimatedSecondsLeft;
            timeRange.endTime = 0;
            base.eventHandler.fireSetEstimatedTimeLeftInfoEvent(timeRange);
            SizeRange sizeRange = new SizeRange();
            sizeRange.min = base.dataBytes;
            sizeRange.max = new Integer(base.processedFiles).longValue();
            base.eventHandler.fireSetUploadedInfoEvent(sizeRange);
        }            
    } 
}
