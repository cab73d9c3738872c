/*
 * Specializes a RequestGenerator by choosing the request class used for the new, updated, deleted
 * and moved file lists, and by replacing temp file deletion on some Windows versions. Each process
 * method builds a throwaway instance with empty arguments only to pass its class to the parent's
 * list method. On Windows 2008, Vista and 7, deleteTempFile never calls the parent. There, if
 * delete-temp is enabled for a database application, it logs the image backup destination and
 * checks it.
 */
package com.ixdaria.obc;

import javax.crypto.NoSuchPaddingException;
import com.ixdaria.afc.event.BackupSetEvent;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class TempFileCleaningTask
    extends RequestGenerator
{
    public TempFileCleaningTask(BackupParams files, BackupSetEvent backupSetEventHandler, BackupSet backupSet, String version, EventPipe fileEventQueue, SequenceCounter counter, BackupContext context, String logDir)
    {
        super(files, backupSetEventHandler, backupSet, version, fileEventQueue, counter, context, logDir);
    }

    protected final void processNewFiles()
        throws NoSuchPaddingException, ErrorDetail, IOException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException
    {                
        // Only the class of this instance is used; the empty strings and zero just satisfy the
        // constructor.
        processNewFileList((new NewFileLocation("", "", "", "", 0, getContext())).getClass());
    }

    protected final void processUpdatedFiles()
        throws IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException

    {        
        processUpdatedFileList((new UpdatedFileItem("", "", "", "", 0, getContext())).getClass());
    }

    protected final void processDeletedFiles()
        throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException

    {            
        processDeletedFileList((new DeletedFileRequest("", "", "", "", 0, getContext())).getClass());
    }

    protected final void processMovedFiles()
        throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException

    {          
        processMovedFileList((new MovedFileTask("", "", "", "", 0, getContext())).getClass());
    }

    protected final void deleteTempFile(String fileDestPath)
    {
        // On any other system the parent's deletion runs unchanged.
        if (!SystemEnvironment.IS_WINDOWS_2008 && !SystemEnvironment.IS_WINDOWS_VISTA && !SystemEnvironment.IS_WINDOWS_7)
        {
            super.deleteTempFile(fileDestPath);
            return;
        }

        // On these systems the image backup destination is logged and checked instead
        String destPath = MswinSystemBackup.buildImageBackupPath(backupSet.getDestinationPath());
        boolean db = backupSet.isDeleteTempFileEnabled();

        // If either check fails, the method does nothing on these systems.
        if (db && isDatabaseApplication())
        {
            String imageLabel = messages.getMessage("BS_DELETE_TEMP_FILE");
            String backupInfo = messages.getMessage("BS_GENERAL_MSG", imageLabel, destPath);
            // Reports the step as progress, showing processedCount of totalCount with the label
            // and destination.
            eventHandler.fireLogInfoEvent(messages.getMessage("BS_COUNT", new Integer(processedCount), new Integer(totalCount), backupInfo));

            KeyValueEntry entry = new KeyValueEntry();
            entry.key = imageLabel;
            entry.value = destPath;
            entry.index = -1;
            eventHandler.fireLogBackupEvent(entry);

            // The returned value is not used here.
            MswinSystemBackup.isDestinationEmpty(backupSet, eventHandler);
        }
    }
}
