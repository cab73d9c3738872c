/*
 * Restores one mail message after its file has been restored: run loads the restored file into the
 * message store through MAPI and then deletes that file. The MAPI session is opened and closed
 * around the single restore call, and the file is deleted whether or not the restore succeeded.
 * accept matches only a RestoreFileTask at exactly this task's path, and failures are logged with
 * a mailbox display path rather than thrown.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.TaskItem;
import com.ixdaria.obc.core.DebugLog;

import java.io.File;

public class PostRestoreMailTask extends PostRestoreFileTask
{
    private MAPIExMessageBackupManager mapiManager;
    private String storePath;

    public PostRestoreMailTask( RestoreSession session, BackupSet backupSet, String path, File file, MAPIExMessageBackupManager mapiManager, String storePath )
    {
        // The parent gets a null sync file map, and run is replaced here, so the parent's
        // permission and sync steps are not used.
        super( session, backupSet, path, file, null );

        this.mapiManager = mapiManager;
        this.storePath = storePath;
    }

    public boolean accept( TaskItem item )
    {
        if ( !( item instanceof RestoreFileTask ) )
        {
            return false;
        }

        String itemPath = ( ( RestoreFileTask )item ).getPath();
        return path.equals( itemPath );
    }

    public void run()
    {
        if ( backupSet.getSourcePath() == null || "".equals( backupSet.getSourcePath() ) )
        {
            return;
        }
        if ( session.cancelled )
        {
            return;
        }
        // messageRoot is storePath with its last separator and final component removed, e.g. a/b/c
        // gives a/b when the separator is /.
        String messageRoot = storePath.substring( 0, storePath.lastIndexOf( File.separator ) );
        try
        {
            try
            {
                DebugLog.log( "RestoreFileBackupSet output", file.getAbsolutePath() );
                mapiManager.initMapi();
                try
                {
                    mapiManager.restoreMessage( messageRoot, file.getAbsolutePath(), backupSet.getFolderId(), backupSet.getEntryId(), backupSet.getProperties() );
                }
                finally
                {
                    mapiManager.uninitMapi();
                }
            }
            finally
            {
                // The restored file is removed even when MAPI setup or the restore fails.
                file.delete();
            }
        }
        catch ( Throwable t )
        {
            String errMsg = "[PostRestoreMailTask.run] Path=" + getDisplayPath() + " Throwable= " + t.getMessage();
            session.logger.logError( errMsg );
        }

        return;
    }

    /**
     * Backup sets flagged T use the display-path variant without the set's display name.
     */
    protected String getDisplayPath()
    {
        if ( "T".equals( backupSet.getTypeFlag() ) )
        {
            return MAPINodes.getDisplayPath( backupSet.getFullPath(), session.clientInfo.getAccountName(), mapiManager );
        }
        else
        {
            return MAPINodes.getDisplayPath( backupSet.getFullPath(), backupSet.getDisplayName(), session.clientInfo.getAccountName(), mapiManager );
        }
    }
}
