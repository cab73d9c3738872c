/*
 * Turns decryption events into status, log and progress updates on an owning EncryptionOptions and
 * its monitor. Warnings and errors each set a status string and add a log entry; errorLogged keeps
 * a later warning from replacing an error status. An abort marks the owner stopped and cancels its
 * task. onRestoreComplete recomputes the progress percent, speed, remaining time and file counts
 * from the owner's sizes and start time.
 */
package com.ixdaria.backup;

class DecryptListener extends BackupEventAdapter {

    private final EncryptionOptions owner;

    /**
     * Set once an error is logged and never cleared, so later warnings keep the error status.
     */
    private boolean errorLogged;

    private DecryptListener( EncryptionOptions owner ) {
        this.owner = owner;
    }

    /**
     * @param event contains string showing what went wrong
     */
    public final void doLogWarn( ValueEvent event ) {
        // Warning status is set only when no error was logged and the run was not stopped; the log
        // entry is added either way.
        if ( !errorLogged && !owner.stopped ) {
            EncryptionOptions.setStatusOf( owner, "DECRYPT_STOP_SUCCESS_WITH_WARNING" );
        }
        owner.monitor.addLog( event.toString(), "", -1 );
    }

    /**
     * @param event contains an string to indicate what went wrong
     */
    public final void doLogError( ValueEvent event ) {
        errorLogged = true;
        EncryptionOptions.setStatusOf( owner, "DECRYPT_STOP_SUCCESS_WITH_ERROR" );
        owner.monitor.addLog( event.toString(), "", -1 );
    }

    /**
     * When the user stops the decryption
     * @param event String to show how something stopped
     */
    public final void onRestoreAborted( ValueEvent event ) {
        EncryptionOptions.setStatusOf( owner, "DECRYPT_STOP_BY_USER" );
        owner.stopped = true;
        // The task is checked for null first, so an abort with no task only records the stop.
        if ( EncryptionOptions.getTaskOf( owner ) != null ) {
            EncryptionOptions.getTaskOf( owner ).cancel( "" );
        }
    }

    /**
     * To set the current file size
     * @param event showing the file size
     */
    public final void doSetCurrentFileSize( ValueEvent event ) {
        EncryptionOptions.setCurrentFileSizeOf( owner, ( Long )event.getValue() );
    }

    /**
     * Updates the progress
     * @param event showing the processed size
     */
    public final void onRestoreComplete( ValueEvent event ) {
        if ( event == null ) { // event can be null
            return;
        }

        long totalSizeSeldata = EncryptionOptions.getTotalSizeOf( owner );
        if ( totalSizeSeldata < 0 ) {
            return;  // total size not set yet
        }

        // A value of -1 keeps the processed size already recorded and only refreshes the figures
        // derived from it.
        if ( ( ( Long )event.getValue() ).longValue() != -1 ) {
            EncryptionOptions.setProcessedSizeOf( owner, ( Long )event.getValue() );
        }

        // Progress is processed size over total as a percent, so 250 of 1000 bytes gives 25.0;
        // with nothing processed it keeps its previous value.
        owner.progress = ( EncryptionOptions.getProcessedSizeOf( owner ) > 0 ) ?
            ( float )( EncryptionOptions.getProcessedSizeOf( owner ) ) / totalSizeSeldata * 100F : owner.progress;
        owner.monitor.setProgress( new Float( owner.progress ) );
        // Elapsed time is counted in whole seconds, so both speeds are 0 for the first second. For
        // example, 250 bytes after 5 s gives 50 bytes/s and 400 bits/s.
        long totalSeconds = ( System.currentTimeMillis() - EncryptionOptions.getStartTimeOf( owner ) ) / 1000;
        long integerByteUploadSpeed = totalSeconds > 0 ? EncryptionOptions.getProcessedSizeOf( owner ) / totalSeconds : 0;
        long integerBitUploadSpeed = totalSeconds > 0 ? EncryptionOptions.getProcessedSizeOf( owner ) * 8 / totalSeconds : 0;
        long remainByte = totalSizeSeldata - EncryptionOptions.getProcessedSizeOf( owner );
        // With 750 bytes left at 50 bytes/s, the estimate is 15 s.
        long estimateRemainingSeconds = integerByteUploadSpeed > 0 ?
            remainByte / integerByteUploadSpeed : 0;
        if ( estimateRemainingSeconds == 0 ) {
            // A zero estimate, from zero speed or from fewer bytes left than one second's worth,
            // becomes 1 s while bytes remain, so 0 shows only when nothing is left.
            estimateRemainingSeconds = remainByte > 0 ? 1 : 0;
        }

        RemainingEstimate re = new RemainingEstimate();
        re.seconds = estimateRemainingSeconds;
        re.bytes = remainByte;
        owner.monitor.setRemaining( re );

        TransferStats tf = new TransferStats();
        tf.bytes = EncryptionOptions.getProcessedSizeOf( owner );
        tf.fileCount = new Integer( EncryptionOptions.getFileCountOf( owner ) ).longValue();
        tf.totalFileCount = new Integer( EncryptionOptions.getTotalFileCountOf( owner ) ).longValue();
        owner.monitor.setTransferStats( tf );
        // Speed is reported in bits per second, not bytes.
        owner.monitor.setSpeed( new Long( integerBitUploadSpeed ) );
    }

}
