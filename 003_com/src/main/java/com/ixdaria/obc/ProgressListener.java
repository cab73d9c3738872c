/*
 * Declares the callbacks that progress consumers implement for restore, backup, verify, index,
 * search, decrypt, encrypt and cleanup phases, plus info, warning and error log messages. Most
 * callbacks take a LogEvent; the three generic lifecycle callbacks at the end take a PayloadEvent.
 * Extending EventListener marks implementations as standard Java event listeners.
 */
package com.ixdaria.obc;

import java.util.EventListener;

public interface ProgressListener extends EventListener
{
    //For Restore
    void doStartRestore(LogEvent theEvent);
    void doStopRestore(LogEvent theEvent);

    //log information
    void doLogInfo(LogEvent theEvent);
    void doLogWarn(LogEvent theEvent);
    void doLogError(LogEvent theEvent);

    //progress information
    void doSetCurrentFile(LogEvent theEvent);
    /**
     * Progress callbacks report the current file, its size, detail text and file counts as each
     * arrives.
     */
    void doSetProgressDetail(LogEvent theEvent);
    void doSetCurrentFileSize(LogEvent theEvent);
    void doSetFileCount(LogEvent theEvent);

    void doStartBackup(LogEvent theEvent);    
    void doStopBackup(LogEvent theEvent);

    void doStartVerify(LogEvent theEvent);
    void doStopVerify(LogEvent theEvent);
    void doSetTotalCount(LogEvent theEvent);
    
    void doStartIndex(LogEvent theEvent);
    void doSetTotalSize(LogEvent theEvent);

    void doSetSearchProgress(LogEvent theEvent);
    void doShowSearchFile(LogEvent theEvent);
    void doCompleteSearchFile(LogEvent theEvent);
    
    void doStartDecrypt(LogEvent theEvent);
    void doStopDecrypt(LogEvent theEvent);
    /**
     * Encryption has only a stop callback, with no matching start.
     */
    void doStopEncrypt(LogEvent theEvent);
    
    void doStartCleanup(LogEvent theEvent);
    void doStopCleanup(LogEvent theEvent);

    /**
     * These lifecycle callbacks carry a PayloadEvent instead of a LogEvent.
     */
    void onStarted(PayloadEvent event);
    void onCompleted(PayloadEvent event);
    void onFailed(PayloadEvent event);
}
