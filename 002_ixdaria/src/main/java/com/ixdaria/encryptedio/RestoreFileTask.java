/*
 * Decides for one backed-up file whether a restore task is needed and, if so, submits one to the
 * run's concurrency manager. A queued MergeRestoreTask for the same target takes the file instead,
 * and a target already on disk at the original size is left alone. In both of those cases the
 * file's sizes are taken out of the planned totals through updateCounts(false, ...) and nothing is
 * submitted.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.ManagedTask;

import java.io.File;
import java.util.Date;
import java.util.List;

public class RestoreFileTask implements RestoreConstants
{
    private final RestoreContext	restorer;
    private FileRestoreTask2		task;
    private FileEntry				fileInfo;
    private Exception               lastError = null;
    private File					targetFile;
    private File					destFile;
    private boolean					fullRestore;
    private boolean					overwrite;

    public RestoreFileTask( RestoreContext restorer,
                            FileRestoreTask2 task,
                            FileEntry fileInfo,
                            File targetFile,
                            File destFile,
                            boolean fullRestore,
                            boolean overwrite )
    {
        this.restorer = restorer;
        this.task = task;
        this.fileInfo = fileInfo;
        this.targetFile = targetFile;
        this.destFile = destFile;
        this.fullRestore = fullRestore;
        this.overwrite = overwrite;
    }

    public void restore()
    {
        Date backupDate      = FileRestoreTask2.parseEntryDate( task.getBackupEntry() );
        boolean mergeCompleted = false;
        
        // Every MergeRestoreTask whose target equals this one gets the restored file and the
        // backup time, or, when there is no destination file, is told the target is processed; the
        // loop does not stop at the first match.
        for ( ManagedTask processTask : ( List<ManagedTask> ) restorer.logger.getAllTasks() )
        {
            if ( processTask instanceof MergeRestoreTask )
            {
                MergeRestoreTask mergeProcessTask = ( MergeRestoreTask )processTask;
                if ( mergeProcessTask.getTargetFile().equals( targetFile  ) )
                {
                    if ( destFile != null )
                    {
                        mergeProcessTask.setMergedFile( destFile  );
                        mergeProcessTask.setLastModified( backupDate.getTime() );
                    }
                    else
                    {
                        mergeProcessTask.markProcessed( targetFile );
                    }
                    mergeCompleted = true;
                }
            }
        }        
        // A target whose length already equals the original size counts as restored even when no
        // merge task matched.
        if ( targetFile.exists() )
        {
            long destFileLength = targetFile.length();
            long orgFileLength = fileInfo.getActualOrgFileSizeLong();
            if ( destFileLength == orgFileLength )
            {
                long deltaBytes = fileInfo.getDataSize();
                long fileBytes = orgFileLength;
                restorer.updateCounts( false, false, deltaBytes, fileBytes );
                return;
            }
            else if ( mergeCompleted )
            {
                long deltaBytes = fileInfo.getDataSize();
                long fileBytes = fileInfo.getActualOrgFileSizeLong();
                restorer.updateCounts( false, false, deltaBytes, fileBytes );
                return;
            }
        }
        else if ( mergeCompleted )
        {
            long deltaBytes = fileInfo.getDataSize();
            long fileBytes = fileInfo.getActualOrgFileSizeLong();
            restorer.updateCounts( false, false, deltaBytes, fileBytes );            
            return;
        }
        String desc;
        RestoreFileTask2 processTask;

        // Full restores report their description to ui before submitting and pass true for both
        // trailing flags; other restores pass false and the overwrite field.
        if ( fullRestore )
        {
            String backupJob = fileInfo.getBackupJob();
            String fileName = fileInfo.getFullPath() + " (" + backupJob + ")";
            desc = restorer.messages.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", restorer.messages.getMessage( "RESTORE_FULL_FILE" ), fileName );
            restorer.ui.onProgress( desc );
            processTask = task.newRestoreTask( fileInfo, targetFile, destFile, desc, true, true );
        }
        else
        {
            desc = restorer.messages.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL", restorer.messages.getMessage( "BS_RESTORE_FILE" ) );
            processTask = task.newRestoreTask( fileInfo, targetFile, destFile, desc, false, overwrite );
        }
        // Both kinds are submitted under the same tag prefix followed by the job name.
        restorer.logger.submit( processTask, "[Restorer][Full] " + task.getJobName() );
    }
}
