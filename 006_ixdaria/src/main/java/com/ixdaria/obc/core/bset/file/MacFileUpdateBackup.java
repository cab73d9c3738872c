/*
 * Update task variant that, for file-system sources with AppContext.enabled set, records Mac data
 * and resource fork sizes before uploading. After preparing the request and copying the entry with
 * UpdatePermissionTask, it either backs up a MAPI message directly or uploads a file. For a file
 * it sends either the update file plus a CD checksum file, or the whole file plus a C checksum
 * file. Each step fires local update events on the logger. Failures are split into missing file,
 * I/O, interruption and all others, and each kind is logged on its own set of channels.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEventListener;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.backup.BackupFileList;
import com.ixdaria.backup.BackupFileLocal;
import com.ixdaria.backup.BackupOptions2;
import com.ixdaria.obc.core.AppContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Update backup task that takes the Mac OS X data and resource forks
 * into account for file system backups.
 *
 */
public class MacFileUpdateBackup extends FileUpdateBackup {
	
	/**
	 * Fork-size helper, read only for FILE sources when AppContext.enabled is set.
	 */
	private MacUtil macUtil;
	
	/**
	 * Takes the same arguments as the parent plus the fork-size helper; the parent builds the
	 * request.
	 */
	public MacFileUpdateBackup(FileRequestGenerator requestGenerator, BackupFileLocal backupFileLocal,
			BackupOptions2 backupOptions, String updateName, 
			BackupSetEventListener loggingEventListener, MAPIExMessageBackupManager messageBackupManager,
			MacUtil util)
					throws FileBackupException {
		super(requestGenerator, backupFileLocal, backupOptions, updateName, loggingEventListener, messageBackupManager);
		this.macUtil = util;
	}
	
	public void run() {
		// A task stopped before it starts logs nothing and touches no files.
		if (stopped) {
			return;
		}
		
		String fileName = localFile.getName();
		
		try {
			// Holds the temporary checksum location, which is read only after the request is
			// prepared.
			File f = null;
			try {
		        // Set to pending state if scheduled, not yet delta pending and not ready
		        synchronized (lock)
		        {
		            // The check and the set happen under lock, so concurrent tasks cannot both see
		            // delta-pending unset.
		            if (scheduled && !request.isDeltaPending() && !isReady(context, null))
		            {
		                request.setDeltaPending(true);
		            }
		        }
		    
				prepareRequest(context, logger);
				
				String updateFilePath = localFile.getLocalFile().getAbsolutePath();
				String mimeType = localFile.getMime();
				long fileLength = Long.parseLong(localFile.getLengthText());
				f = localFile.getTempFileDir();

				String msg = res.getMessage("UPDATE");
				// Runs for every source before the branch on source type, with a fresh empty file
				// list. A failure here skips the upload.
				UpdatePermissionTask.copyBackupFileEx(storageId, fileName, mimeType, new BackupFileList(), false, false, true);

	            // MAPI entries are backed up as messages, with the display path built from the
	            // root key name. No fork sizes or checksum files are involved.
	            if ("Microsoft Exchange Mail (MAPI)".equals(context.getSourceType())) {
	                
	                String message = res.getMessage("BS_GENERAL_MSG", msg, res.getMessage("MAIL"));
	                String temp = MAPINodes.getDisplayPath(fileName, localFile.getRootKeyName());
	                message = res.getMessage("BLACKET", message);
	                
	               com.ixdaria.afc.event.LocalFileEvent backupLogErrorEvent = new com.ixdaria.afc.event.LocalFileEvent("upd", message,temp,"",0);
	             this.backupMapiMessage(localFile, backupLogErrorEvent, message);
	            
	                logger.fireUpdateLocalEvent(localFile);
	                
	            } else {
				    // for file backups
				    try {
							
						long dataForkSize =0L;
						// For example, a 1000-byte data fork and a 200-byte resource fork give
						// size text 1000 and length 1200. Other sources keep their existing size
						// and length.
						if(AppContext.enabled && "FILE".equals(context.getSourceType())){
						dataForkSize = macUtil.getDataSize(fileName);
						long resourceForkSize = macUtil.getResourceSize(fileName);

						localFile.setSize(Long.toString(dataForkSize));//Data length should be data fork size.
						localFile.setLength(dataForkSize + resourceForkSize);//Total file size = Data Fork size + Resource Fork size.
	                    }
						 
	                       
						// Checksum-required path: upload the update file and fire an update event.
						// Then upload the checksum file tagged CD, record its length as the size
						// with flag C, and delete both the update file and the checksum file.
						if (localFile.isChecksumRequired()) {
							String oldPath = localFile.getOldPath();
							File copyFile = new File(updateFilePath);
				            // The updateName field is passed here. The file length comes from the
				            // length text read before the fork sizes were set.
				            uploadFile(copyFile, fileName, copyFile.length(),localFile.getModified(),updateName,oldPath, localFile.getLocalPath(), localFile.getTempDirectory(), localFile.getSourceName(), localFile.getRootKeyName(),localFile.getRootKeyValue(),localFile.getDestName(), localFile.getVersion(), localFile.getOperationTypeName(), fileLength, f);
	
	                        logger.fireUpdateLocalEvent(localFile);
	                        
	                        String localName = localFile.getName();
	                        
	                        String sEntName1 = res.getMessage("CHECKSUM");
	                        String message = res.getMessage("BLACKET", sEntName1);
	                        
	                        com.ixdaria.afc.event.LocalFileEvent backupLogEvent = new com.ixdaria.afc.event.LocalFileEvent("upd", message,fileName,"",0);
	                        uploadNewFile(localName, f, "CD", backupLogEvent , message, "upd");
	                        // From here on, the entry's size text is the checksum file length, not
	                        // the data fork size.
	                        localFile.setSize(Long.toString(f.length()));
		                	localFile.setFlag("C");
	                        logger.fireUpdateLocalEvent(localFile);
	                        FileOps.deleteFile(new File(updateFilePath));//delete the old file version
	                        FileOps.deleteFile(f);
	                    } else {
	                    	// Whole-file path: copy to local, then optionally send a C checksum
	                    	// file and set the file target under Current.
	                    	try{
	                    		String message = "";
	                    		if (localFile.isDirectory())// the local file is directory
		                        {
		                            message = res.getMessage("BS_GENERAL_MSG", msg, res.getMessage("DIRECTORY"));
		                        }
		                        else
		                        {
		                            message = res.getMessage("BS_GENERAL_MSG", msg, res.getMessage("FILE"));
		                        }
	                    		message = res.getMessage("BLACKET", message);
	                    		com.ixdaria.afc.event.LocalFileEvent backupLogEvent = new com.ixdaria.afc.event.LocalFileEvent("upd", message,fileName,"",0);
	                    		copyToLocal(localFile, f, backupLogEvent, message);
	                            logger.fireUpdateLocalEvent(localFile);
	                            
	                            // The local updateName here hides the field and holds the entry
	                            // name.
	                            if(f != null) {
	                                String updateName = localFile.getName();
	                                
	                                String sEntName1 = res.getMessage("CHECKSUM");
	                                String message1 = res.getMessage("BLACKET", sEntName1);
	                                
	                                com.ixdaria.afc.event.LocalFileEvent backupLogEvent1 = new com.ixdaria.afc.event.LocalFileEvent("upd", message1,fileName,"",0);
	                                uploadNewFile(updateName, f, "C", backupLogEvent1, message1, "upd");
	                                UpdatePermissionTask.setFileTarget("Current", fileName);
	                                localFile.setSize(Long.toString(f.length()));
	                                localFile.setFlag("C");
	                                FileOps.deleteFile(f);
	                            }
	                            // Fires a second update event whether or not a checksum file was
	                            // sent.
	                            logger.fireUpdateLocalEvent(localFile);
	                    	}  catch (Exception e) {
								
	                    		// Failures in the whole-file path become warnings and do not mark
	                    		// the file failed. The outer handlers never see them.
	                    		String message = format(e.getMessage());
                                logger.fireLogWarnEvent(new com.ixdaria.afc.event.MessageEvent("upd", message));
                                
                                logger.fireLogLocalWarnEvent(message);
                                com.ixdaria.afc.event.BackupLogEvent bbackupLogEvent = new com.ixdaria.afc.event.BackupLogEvent();
                                bbackupLogEvent.message = message;
                                bbackupLogEvent.name = "";
                                bbackupLogEvent.status = -1;
                                logger.fireLogBackupEvent(bbackupLogEvent);
							}
		                }
	                
                   } finally {
                       // Deletes the temporary checksum location after either file path, even if
                       // it was already removed.
                       if(f != null) {
                           f.delete();
                       }
                   }
               }
			} catch (FileNotFoundException exp) {
				// FileNotFoundException is caught before IOException, its superclass, so a
				// vanished file takes this informational path and not the I/O error path.
				markFailed(localFile, false);
                String chkSumMsg = res.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", fileName);
                chkSumMsg = format(chkSumMsg);
                logger.fireLogInfoEvent(new com.ixdaria.afc.event.MessageEvent("upd", chkSumMsg));
                logger.fireLogLocalInfoEvent(chkSumMsg);
                logger.fireLogServerInfoEvent(chkSumMsg);
                com.ixdaria.afc.event.BackupLogEvent backupLogErrorEvent = new com.ixdaria.afc.event.BackupLogEvent();
                backupLogErrorEvent.message = chkSumMsg;
                backupLogErrorEvent.name = "";
                backupLogErrorEvent.status = -1;
                logger.fireLogBackupEvent(backupLogErrorEvent);
            } catch (IOException exp) {
	            markFailed(localFile, false);
	            // The I/O message is fired as an event object, as text and locally. No server or
	            // backup log event is sent.
	            logger.fireLogErrorEvent(new com.ixdaria.afc.event.MessageEvent("upd", exp.getMessage()));
	            logger.fireLogErrorEvent(exp.getMessage());
	            logger.fireLogLocalErrorEvent(exp.getMessage());
            } catch (FileInterruptedException e ) {            
            
            } catch (Throwable t) {//catch all
            	// Interruption, caught just above, logs nothing and marks nothing failed. Any
            	// other throwable marks the entry failed and reports its stack trace.
            	markFailed(localFile, false);
                String exp = BackupFileException.stackTraceText(t);
                String message = res.getMessage("BS_EXTRA_LOCAL_PROCESS_UPDATED_FILE_ERROR", fileName, exp);
                // MAPI sources replace the message with a mail-specific one that uses the display
                // path.
                if ("Microsoft Exchange Mail (MAPI)".equals(context.getSourceType()))
                {
                    message = res.getMessage("BS_PROCESS_UPDATE_MAIL_ERROR", MAPINodes.getDisplayPath(fileName, localFile.getRootKeyName()),exp);
                }
                message = format(message);                
                logger.fireLogErrorEvent(new com.ixdaria.afc.event.MessageEvent("upd", message));
                logger.fireLogLocalErrorEvent(message);
                com.ixdaria.afc.event.BackupLogEvent backupLogErrorEvent = new com.ixdaria.afc.event.BackupLogEvent();
                backupLogErrorEvent.message = message;
                backupLogErrorEvent.name = "";
                backupLogErrorEvent.status = -1;
                logger.fireLogBackupEvent(backupLogErrorEvent);
            }
		} 
		finally {
                } 
	}
}
