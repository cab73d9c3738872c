/*
 * Upload task for one changed local file. It picks a log message by entry kind, marks the request
 * delta-pending when needed and prepares the request. It then sends either a delta plus a checksum
 * file, or the whole file plus an optional checksum file. Missing files, interruptions and other
 * failures are each handled separately, and the temporary checksum location is deleted on every
 * exit after it has been read.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEventListener;
import com.ixdaria.afc.event.ProgressEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.backup.BackupFileLocal;
import com.ixdaria.backup.BackupOptions2;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * <b>FileUpdateBackup</b> places a local file into the remote server.
 *
 */
public class FileUpdateBackup extends BackupRequestTask
{
    /**
     * Update name given at construction. This run method does not read it; the Mac subclass passes
     * it to uploadFile.
     */
    protected String updateName;

    /**
     * @param requestGenerator the owning request generator
     * @param bfl             the local file
     * @param backupOption    backup options
     * @param updateName      the update name
     */
    public FileUpdateBackup(FileRequestGenerator requestGenerator, BackupFileLocal bfl, BackupOptions2 backupOption, String updateName) throws FileBackupException
    {
        // Delegates with no logging listener and no MAPI manager.
        this(requestGenerator, bfl, backupOption, updateName, null, null);
    }

    /**
     * @param requestGenerator     the owning request generator
     * @param bfl                  the local file
     * @param backupOption         backup options
     * @param updateName           the update name
     * @param loggingEventListener event listener for logging
     * @param mbms                 MAPI backup manager
     */
    public FileUpdateBackup(FileRequestGenerator requestGenerator, BackupFileLocal bfl, BackupOptions2 backupOption, String updateName,
                            BackupSetEventListener loggingEventListener, MAPIExMessageBackupManager mbms) throws FileBackupException
    {
        // A request is created from the generator and its getNd value before the superclass
        // constructor runs. The constructor may throw FileBackupException.
        super(requestGenerator, bfl, createRequest(requestGenerator, requestGenerator.getNd()), backupOption, loggingEventListener, mbms);
        this.updateName = updateName;
    }

    /**
     * Uploads the updated file to the remote server.
     */
    public void run()
    {
        // A task stopped before it runs does nothing and logs nothing.
        if (stopped)
        {
            return;
        }
        
        // File type 0 gives T and every other type gives F. A link target overrides this with L.
        String userId = 0 == localFile.getFileType()?"T":"F";
        
        String fileName = localFile.getName();
        String destinationVersion = localFile.getVersion();
        String updateFilePath = localFile.getLocalFile().getAbsolutePath();
        String path = localFile.getLocalPath();
        String tempDir = localFile.getTempDirectory();
        String sourceName = localFile.getSourceName();
        String rootKeyType = localFile.getRootKeyValue();
        String destinationName = localFile.getDestName();
        String rootKeyValue = localFile.getRootKeyName();
        String operationType = localFile.getOperationTypeName();
        long modified = localFile.getLength();
        long fileLength = Long.parseLong(localFile.getLengthText());
        
        File f = localFile.getTempFileDir();
        byte fileType = localFile.getFileType();
        String checkSum = localFile.getChecksum();
        String remark = localFile.getRemark();
        byte file_mode = localFile.getFlags();
        
        // counter selects the event name, and errors use the next name, counter+1. A link sets
        // counter to stateFailed, so it reports errors under the name that follows stateFailed.
        int counter = stateSending;
        String msg = res.getMessage("UPDATE");
        String updateMsgKey = "BS_GENERAL_MSG";
        String temp = getDisplayPath(localFile);
        
        // Links are checked first, so a link to a directory is labelled as a link. A file type of
        // -1 skips the link case.
        if (-1 != localFile.getFileType() && localFile.isLinkTarget())
        {
            msg = res.getMessage(updateMsgKey, msg, res.getMessage("LINK"));
            counter = stateFailed;

            userId = "L";
        }
        else if (localFile.isDirectory()) 
        {
            msg = res.getMessage(updateMsgKey, msg, res.getMessage("DIRECTORY"));
        }
        else if ("Microsoft Exchange Mail (MAPI)".equals(context.getSourceType()))
        {
            msg = res.getMessage(updateMsgKey, msg, res.getMessage("MAIL"));
            // For MAPI sources the display path is rebuilt from the root key name before any
            // message uses it.
            temp = MAPINodes.getDisplayPath(temp, localFile.getRootKeyName());
        }
        else 
        {
            msg = res.getMessage(updateMsgKey, msg, res.getMessage("FILE"));
        }
        
        try 
        {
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
            
            // The request must be prepared before anything is sent.
            prepareRequest(context, logger);
            
            // When a checksum is required, the update file is sent as a delta, then the checksum
            // file tagged DeltaChk, then the update file is deleted. The delete is skipped if a
            // send throws.
            if(localFile.isChecksumRequired()) 
            {
                File copyFile = new File(updateFilePath);
                
                String oldPath = localFile.getOldPath();
                sendDeltaFile(copyFile.getAbsolutePath(), fileName, copyFile.length(),Long.parseLong(localFile.getModified()),localFile.getMime(),
                                path, tempDir, sourceName, rootKeyType, destinationName, rootKeyValue, oldPath, destinationVersion, 
                                    operationType,fileLength, fileType, checkSum, remark, file_mode,temp); 
                String str = res.getMessage("CHECKSUM");
                str = res.getMessage("BLACKET", str);
                
                com.ixdaria.afc.event.FileSendEvent backupLogEvent = new com.ixdaria.afc.event.FileSendEvent("upd", str,temp,"",0);
                sendChecksumFile(f.getPath(), fileName, f.length(), f.lastModified(), "DeltaChk", backupLogEvent, temp, "upd");
                
                FileOps.deleteFile(new File(updateFilePath));// delete update file
            } 
            else 
            {
                com.ixdaria.afc.event.FileSendEvent backupLogEvent = new com.ixdaria.afc.event.FileSendEvent("upd", res.getMessage("BLACKET",msg),temp,"",0);
                // The full-file send passes whether a checksum location exists, plus the
                // modification time parsed from text, which must be a valid long.
                sendFile(updateFilePath, fileName, getEventName(counter), f != null, f, userId,modified,
                        Long.parseLong(localFile.getModified()),path, tempDir, sourceName, rootKeyType, destinationName, rootKeyValue, "", destinationVersion, 
                        operationType, fileLength, fileType, checkSum, remark, file_mode,backupLogEvent,temp,"upd");
                
                // The checksum file is sent only when a temporary checksum location exists.
                if(f != null) 
                {
                    String str = res.getMessage("CHECKSUM");
                    str = res.getMessage("BLACKET", str);
                    
                    com.ixdaria.afc.event.FileSendEvent backupLogEvent1 = new com.ixdaria.afc.event.FileSendEvent("upd", str,temp,"",0);
                    sendChecksumFile(f.getPath(), fileName, f.length(), f.lastModified(), "", backupLogEvent1, temp, "upd");
                }
            }
            
            // A stop during sending returns here, and the finally block still deletes the checksum
            // location.
            if (stopped)
            {
                return;
            }
            
            ProgressEvent le = new ProgressEvent();
            le.count = 1;
            le.size = 1536L;
        }
        catch (FileNotFoundException e)
        {
            // For FILE sources a vanished file is only an informational note. Other source types
            // log the stack trace as an error under the failure event name.
            MacFileUpdateBackup.markFailed(localFile, false);
            if ("FILE".equals(context.getSourceType()))
            {
                String file = res.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", fileName);
                logger.fireLogInfoEvent(file);
                logger.fireLogServerInfoEvent(file);
            }
            else
            {
                String exName = BackupFileException.stackTraceText(e);
                String message = res.getMessage(getEventName(counter+1), fileName, exName);
                logger.fireLogErrorEvent(message);
                logger.fireLogServerErrorEvent(message);
            }
        }
        catch (FileInterruptedException e)
        {
            // Interruption returns without marking the file failed and without logging.
            return;
        }
        catch (Throwable t)
        { 
            // Any other throwable marks the file failed and logs a local error. Unlike the
            // missing-file path, no server error is fired.
            MacFileUpdateBackup.markFailed(localFile, false);
            String name = BackupFileException.stackTraceText(t);
            String message = res.getMessage(getEventName(counter+1), fileName, name);
            logger.fireLogErrorEvent(message);
        }
        finally
        {
            // Runs on every exit, including the early returns, so the checksum location never
            // outlives the task.
            if (f != null)
            {
                f.delete();
            }
        }
    }
}
