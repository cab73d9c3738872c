/*
 * Restores one backed-up file as a Runnable: run calls doRestore and keeps any Exception in a
 * field that getError returns afterwards. doRestore reads the client path, client id, time, crypto
 * value, type name and job from the BackupFile and hands them, with the target file and
 * destination, to the inherited restoreFile.
 */
package com.ixdaria.obc;

import java.io.File;
import java.util.Date;

public class
FileRestoreTask
    extends GUIRestorer
    implements Runnable
{
    private BackupFile restoreParams;
    private File targetFile;
    private String destination;
    private RestoreProcessor listener3;
    private boolean fullRestore;
    private String extraInfo;

    /**
     * Null unless run caught an Exception.
     */
    private Exception error = null;

    public
    FileRestoreTask(
        BackupContext context
      , String loginName
      , String password
      , ServerInfo backupServer
      , BackupFile restoreParams
      , File targetFile
      , RestoreConfig restoreConfig
      , String destination
      , RestoreProcessor listener3
      , boolean fullRestore
      , String extraInfo)
    {
        super( context, loginName, password, backupServer, restoreConfig);

        this.restoreParams = restoreParams;
        this.targetFile = targetFile;
        this.destination = destination;
        this.listener3 = listener3;
        this.fullRestore = fullRestore;

        this.extraInfo = extraInfo;
    }
    
    public final void
    run()
    {
        try
        {
            doRestore();
        }
        catch( Exception e)
        {
            error = e;
        }
    }

    public final void
    doRestore()
    {
        String path = restoreParams.getClientPath();
        String client = restoreParams.getClientId();
        // getLastTime must be a decimal count of milliseconds since the epoch; anything else makes
        // Long.parseLong throw NumberFormatException, which run records as the error.
        Date fileTime = new Date( Long.parseLong( restoreParams.getLastTime()));
        String crypto = restoreParams.getCrypto();
        String curDir = restoreParams.getTypeName();
        String fileVer = restoreParams.getBackupJob();

        String msg = messages.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage( "BS_RESTORE_FILE"));
        // For a full restore the message names the job in brackets and is shown on progressMonitor
        // before restoring; otherwise the general restore-file message goes only to restoreFile.
        if ( fullRestore)
        {
            msg = messages.getMessage( "BS_GENERAL_MSG", messages.getMessage( "RESTORE_FULL_FILE"), "[" + fileVer + "]");
            progressMonitor.showMessage( msg);
        }

        restoreFile( destination, client, path, crypto, targetFile, fileTime, curDir, fileVer, listener3, restoreParams.getSize(), extraInfo, msg);
    }

    public final String
    getDescription()
    {
        return null;
    }

    public final Exception
    getError()
    {
        return error;
    }
}
