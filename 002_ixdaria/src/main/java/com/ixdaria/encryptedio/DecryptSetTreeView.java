/*
 * Runs a restore job in decrypt mode. It sets the job's password, swaps the restore status and
 * message keys for decrypt ones, and picks a restore task for each file by application type. Both
 * constructors end in the full one, which needs the superclass to have created restoreContext
 * before the password and keys are set. beforeRestore reapplies the four stop keys, and the
 * download command is built with the name from getSetTreeName.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.obc.core.BackupContext;

import java.io.File;

public class DecryptSetTreeView extends RestoreJob
{
    /**
     * Uses doTrim false and -1 for both versions and for start.
     */
    public DecryptSetTreeView( BackupContext context, BackupSet2 backupSet, String selectJob, String password,
                               String workingPath, EventDispatcher eventListener, DecryptOptions options,
                               RestoreOptions restoreOptions, EventDispatcher restoreEventListener )
    {
        this( context, backupSet, selectJob, password, workingPath, eventListener, options,
              false, -1, -1, -1, restoreOptions, restoreEventListener );
    }

    public DecryptSetTreeView( BackupContext context, BackupSet2 backupSet, String selectJob, String password,
                               String workingPath, EventDispatcher eventListener, DecryptOptions options,
                               boolean doTrim, int version1, int version2, int start,
                               RestoreOptions restoreOptions, EventDispatcher restoreEventListener )
    {
        super( context, backupSet, selectJob, workingPath, options, doTrim, version1, version2, start, restoreOptions,
               restoreEventListener );

        // Runs after super, which must already have set up restoreContext and its crypto.
        restoreContext.crypto.setPassword( password );

        setRestoreStatus();
    }

    protected void setRestoreStatus()
    {
        // Status begins as the stop-success key. The other fields hold message keys, except
        // incorrectKeyMessage, which is resolved from obcRes right away.
        restoreContext.status = "DECRYPT_STOP_SUCCESS";
        restoreContext.incorrectKeyMessage = restoreContext.obcRes.getMessage( "DECRYPTOR_INCORRECT_KEY" );
        restoreContext.stopSuccessKey = "DECRYPT_STOP_SUCCESS";
        restoreContext.stopWarningKey = "DECRYPT_STOP_SUCCESS_WITH_WARNING";
        restoreContext.stopErrorKey = "DECRYPT_STOP_SUCCESS_WITH_ERROR";
        restoreContext.stopByUserKey = "DECRYPT_STOP_BY_USER";

        restoreContext.fileDoneKey = "DECRYPT_MGR_FILE_DECRYPTED";
        restoreContext.mergeFileKey = "MERGE_RESTORE_FILE";
        restoreContext.fileKey = "DECRYPT_FILE";
        restoreContext.progressKey = "DECRYPTING";
        restoreContext.fullFileKey = "DECRYPT_FULL_FILE";
        restoreContext.deltaFileKey = "DECRYPT_DELTA_FILE";
        restoreContext.errorKey = "DECRYPT_MGR_ERROR";
        restoreContext.stopKey = "STOP_DECRYPT";
    }

    protected void initLogger()
    {
        // Logs under the set's log path for this job name and opens the logger at once.
        jobLogger = new RestoreLogger( restoreContext.backupSet.getLogPath(), restoreContext.restoreEvent,
                                       restoreContext.jobName );
        jobLogger.open();
    }

    protected FileRestoreTask2 createRestoreTask( BackupEntry entry, File file, String jobName,
                                                  BackupFileBdb bdb, BackupFileBdb altBdb )
    {
        FileRestoreTask2 task;
        // Two exact application type strings pick their own tasks; otherwise BackupSetMatcher
        // decides by the file. Only the default FileRestoreTask2 receives bdb and altBdb.
        String appName = restoreContext.backupSetting.getApplicationType();

        if ("Microsoft Exchange Mail".equals( appName ))
        {
            task = new LocalFileTask( restoreContext, entry, file, jobName );
        } else if ("Microsoft Exchange Mail (MAPI)".equals( appName ))
        {
            task = new MapiRestoreTask( restoreContext, entry, file, jobName,
                                        restoreContext.mapiOptions);
        } else if (BackupSetMatcher.matches( appName, file ))
        {
            task = new TarRestoreTask( restoreContext, entry, file, jobName );
        } else
        {
            task = new FileRestoreTask2( restoreContext, entry, file, jobName, bdb, altBdb );
        }

        return task;
    }

    protected void beforeRestore()
    {
        // Writes back the same four stop keys that setRestoreStatus set, so any value changed in
        // between is reset before the restore runs.
        restoreContext.stopSuccessKey = "DECRYPT_STOP_SUCCESS";
        restoreContext.stopErrorKey = "DECRYPT_STOP_SUCCESS_WITH_ERROR";
        restoreContext.stopWarningKey = "DECRYPT_STOP_SUCCESS_WITH_WARNING";
        restoreContext.stopByUserKey = "DECRYPT_STOP_BY_USER";
    }

    protected String getSetTreeName()
    {
        return "DecryptSetTree";
    }

    protected DownloadCommand createDownloadCommand()
    {
        return new SetTreeDownloadCommand( restoreContext, getSetTreeName() );
    }
}
