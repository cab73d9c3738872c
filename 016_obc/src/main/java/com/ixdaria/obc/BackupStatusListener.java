package com.ixdaria.obc;

/**
 * <b>BackupStatusListener</b> listens to a BackupDispatcher.
 * Its callbacks set the status string that indicates the overall
 * result of the backup.
 */
class BackupStatusListener extends BackupServerAdapter {
    private final BackupDispatcher dispatcher;

    /**
     * constructor.
     * 
     * @param dispatcher is the BackupDispatcher instance associated with the listener.
     */
    BackupStatusListener(BackupDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Called when warning occurs. Does nothing.
     * 
     * @param event is the LogEvent.
     */
    public final void doLogWarn(LogEvent event) {
    }

    /**
     * Called when error occurs. Set the status string to indicate error.
     * 
     * @param event is the LogEvent.
     */
    public final void doLogError(LogEvent event) {
        // Overwrites any earlier status, including warning or stop statuses.
        dispatcher.status = "BS_STOP_SUCCESS_WITH_ERROR";
    }

    /**
     * Called when warning occurs. Set the status string to indicate warning.
     * 
     * @param event is the LogEvent.
     */
    public final void onWarning(LogEvent event) {
        /*
         * Change status to "Stop with warning" only if current backup status is not "Stop with error"
         */
        if (!"BS_STOP_SUCCESS_WITH_ERROR".equals(dispatcher.status))
            dispatcher.status = "BS_STOP_SUCCESS_WITH_WARNING";
    }

    /**
     * Set the status string to indicate that the backup stopped with error.
     * 
     * @param event is the LogEvent.
     */
    public final void onError(LogEvent event) {
        dispatcher.status = "BS_STOP_SUCCESS_WITH_ERROR";
    }

    /**
     * Called when the schedule is configured to stop. Set the status string to
     * indicate that the backup was stopped by the scheduler.
     * 
     * @param event is the LogEvent.
     */
    public final void onStopByScheduler(LogEvent event) {
        // The stop handlers set the status and stopRequested before asking the job controller to
        // stop.
        dispatcher.status = "BS_STOP_BY_SCHEDULER";
        dispatcher.stopRequested = true;
        ((BackupDispatcher) dispatcher).jobController.requestStop();
    }

    /**
     * Called when user requests backup stop. Set the status string to
     * indicate that the backup was stopped by the user.
     * 
     * @param event is the LogEvent.
     */
    public final void onStopByUser(LogEvent event) {
        dispatcher.status = "BS_STOP_BY_USER";
        dispatcher.stopRequested = true;

        // eventDispatcher may be null. When present, listeners receive an empty progress event.
        if (dispatcher.eventDispatcher != null)
            dispatcher.eventDispatcher.fireProgress("");

        ((BackupDispatcher) dispatcher).jobController.requestStop();
    }

    /**
     * Called when a system error occurs. Set the status string to
     * indicate that the backup terminated abnormally (system error).
     * 
     * @param event is the LogEvent.
     */
    public final void onSystemError(LogEvent event) {
        // The error text is logged before the status changes.
        dispatcher.progressEvents.fireLogErrorEvent(event.toString());
        dispatcher.status = "BS_STOP_BY_SYSTEM_ERROR";
        dispatcher.stopRequested = true;
        ((BackupDispatcher) dispatcher).jobController.requestStop();
    }

    public final void onStillRunning(LogEvent event) {
        dispatcher.status = "BS_STILL_RUNNING";
        dispatcher.stopRequested = true;
        ((BackupDispatcher) dispatcher).jobController.requestStop();
    }

    public final void onQuotaExceeded(LogEvent event) {
        dispatcher.status = "BS_STOP_BY_QUOTA_EXCEEDED";
        dispatcher.stopRequested = true;
        ((BackupDispatcher) dispatcher).jobController.requestStop();
    }

    public final void onProgress(LogEvent event) {
        // Returns on a null event, and when totalSize is zero or less, so the divisions below
        // never divide by zero. Event data must be SizeStats.
        if (event == null)
            return;

        if (dispatcher.totalSize <= 0)
            return;

        SizeStats value = (SizeStats) event.getData();
        long count = value.count;
        long bytes = value.bytes;

        float percent;

        if (bytes > 0) {
            // A fraction from 0 to 1, sent as a percentage. For example, 250 of 1000 bytes gives
            // 0.25, sent as 25.0.
            percent = ((float) bytes) / dispatcher.totalSize;
        } else {
            percent = 0.0f;
        }
        dispatcher.progressEvents.fireSetTotalPercentEvent(new Float(percent * 100));

        long currentTime = System.currentTimeMillis();
        // Whole seconds. Within the first second both rates are 0.
        long seconds = (currentTime - dispatcher.startTime) / 1000;

        // Calculate Total Transfer Rate in bytes
        long totalTransferRate = 0;
        if (seconds <= 0) {
            totalTransferRate = 0;
        } else {
            // seconds can not be less than 1
            totalTransferRate = bytes / seconds;
        }

        // Calculate Total Transfer Rate in bits
        long bitTransferRate = 0;
        if (seconds <= 0) {
            bitTransferRate = 0;
        } else {
            // seconds can not be less than 1
            bitTransferRate = (bytes * 8) / seconds;
        }

        long estimatedTimeLeft;

        long sizeLeft = dispatcher.totalSize - bytes;

        if (totalTransferRate <= 0) {
            estimatedTimeLeft = 0;
        } else {
            // 6,000,000 bytes left at 2,000,000 bytes/s gives 3 s. A zero rate gives 0.
            estimatedTimeLeft = sizeLeft / totalTransferRate;
        }

        // Below the total, this reports the remaining size and the transfer rate. Once reached, it
        // reports size left 0 and dispatcher.transferredBytes, and sends no rate event.
        if (bytes < dispatcher.totalSize) {
            TimeLeftInfo timeLeft = new TimeLeftInfo();
            timeLeft.timeLeft = estimatedTimeLeft;
            timeLeft.sizeLeft = sizeLeft;
            dispatcher.progressEvents.fireSetEstimatedTimeLeftInfoEvent(timeLeft);

            UploadedInfo uploaded = new UploadedInfo();
            uploaded.bytes = bytes;
            uploaded.count = new Integer(this.dispatcher.uploadedCount).longValue();
            dispatcher.progressEvents.fireSetUploadedInfoEvent(uploaded);

            dispatcher.progressEvents.fireSetTransferRateEvent(new Long(bitTransferRate));
        } else {
            TimeLeftInfo timeLeft = new TimeLeftInfo();
            timeLeft.timeLeft = estimatedTimeLeft;
            timeLeft.sizeLeft = 0;
            dispatcher.progressEvents.fireSetEstimatedTimeLeftInfoEvent(timeLeft);

            UploadedInfo uploaded = new UploadedInfo();
            uploaded.bytes = dispatcher.transferredBytes;
            uploaded.count = new Integer(dispatcher.uploadedCount).longValue();
            dispatcher.progressEvents.fireSetUploadedInfoEvent(uploaded);
        }
    }
}
