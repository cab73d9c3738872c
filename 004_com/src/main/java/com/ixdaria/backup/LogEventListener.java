/*
 * Callbacks for the kinds of event a backup job reports, each receiving a ValueEvent: logging at
 * several levels, report uploads, per-file progress, phase starts and ends, connection status,
 * server notices and data transforms.
 */
package com.ixdaria.backup;

import java.util.EventListener;

public interface LogEventListener extends EventListener 
{
	public abstract void onDebugMessage(ValueEvent evt);
	
	public abstract void onTraceMessage(ValueEvent evt);
	
	/**
	 * LogEventHandler2 writes info, warning and error to the job's log file; warnings and errors
	 * also go out as LogEvents with level -1.
	 */
	public abstract void doLogInfo(ValueEvent evt);
	
	public abstract void doLogWarn(ValueEvent evt);
	
	public abstract void doLogError(ValueEvent evt);
	
	/**
	 * LogEventHandler2 reads the event text of these three report callbacks as a log file name to
	 * upload.
	 */
	public abstract void sendErrorReport(ValueEvent evt);
	
	public abstract void sendWarningReport(ValueEvent evt);
	
	public abstract void sendInfoReport(ValueEvent evt);
	
	/**
	 * LogEventHandler2 and DirtyFlagListener treat the four file events alike, each setting a stop
	 * or cancel flag on its owner.
	 */
	public abstract void onFileStart(ValueEvent evt);    
	
	public abstract void onFileEnd(ValueEvent evt);
        
	public abstract void onFileSkipped(ValueEvent evt);
        
	public abstract void onFileError(ValueEvent evt);
	
	public abstract void onSpoolEnd(ValueEvent evt);
	
	public abstract void onSummary(ValueEvent evt);
	
	public abstract void onSpoolStart(ValueEvent evt);
	
	public abstract void onWarning(ValueEvent evt);
	
	public abstract void onUploadStart(ValueEvent evt);
	
	public abstract void onUploadEnd(ValueEvent evt);
	
	public abstract void onDownloadStart(ValueEvent evt);
	
	public abstract void onDownloadEnd(ValueEvent evt);
	
	public abstract void onBackupStart(ValueEvent evt);
	
	public abstract void onBackupEnd(ValueEvent evt);
	
	public abstract void onRestoreStart(ValueEvent evt);
	
	public abstract void onRestoreEnd(ValueEvent evt);
	
	public abstract void onCheckStart(ValueEvent evt);
	
	public abstract void onCheckEnd(ValueEvent evt);
	
	public abstract void onCleanStart(ValueEvent evt);
	
	public abstract void onDeleteStart(ValueEvent evt);
	
	public abstract void onDeleteEnd(ValueEvent evt);
	
	public abstract void onMoveStart(ValueEvent evt);
                
	public abstract void onSchedule(ValueEvent evt);
                
	public abstract void onMoveEnd(ValueEvent evt);
	
	public abstract void onCopyStart(ValueEvent evt);
	
	public abstract void onSync(ValueEvent evt);
	
	public abstract void onIdle(ValueEvent evt);
	
	public abstract void onConnect(ValueEvent evt);
	
	public abstract void onDisconnect(ValueEvent evt);
	
	public abstract void onRetry(ValueEvent evt);
	
	public abstract void onTimeout(ValueEvent evt);
	
	public abstract void onAuth(ValueEvent evt);
	
	public abstract void onAck(ValueEvent evt);
	
	/**
	 * LogEventHandler2 passes the event text of these five to its replicator's report methods and
	 * ignores them when there is no replicator.
	 */
	public abstract void onQuotaFull(ValueEvent evt);

	public abstract void onLicense(ValueEvent evt);
	
	public abstract void onMaintenance(ValueEvent evt);
	
	public abstract void onArchive(ValueEvent evt);

	public abstract void onRestoreSession(ValueEvent evt);
    
	public abstract void onBackupSetChanged(ValueEvent evt);  
	
	public abstract void onEncrypt(ValueEvent evt);
	
	public abstract void onDecrypt(ValueEvent evt);

	public abstract void onCompress(ValueEvent evt);

	public abstract void onDecompress(ValueEvent evt);

	public abstract void onFinish(ValueEvent evt);
	
	public abstract void doDialogMessage(ValueEvent evt);
	
	public abstract void onNotify(ValueEvent evt);
}
