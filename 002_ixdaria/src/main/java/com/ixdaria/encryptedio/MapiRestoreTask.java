/*
 * Restores mail items through a MAPIExMessageBackupManager that MapiBackupManagerFactory makes
 * from an event handler. restore skips a message already present in its target folder and
 * otherwise runs the inherited delta restore. postRestore queues a PostRestoreMailTask on the
 * context logger. restoreAll creates folders for the selected children of a directory entry. Paths
 * are mapped by toRestorePath before they reach the manager, and manager failures are wrapped in
 * IOException and rethrown unchecked.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MapiRestoreTask
    extends FileRestoreTask2
{
    private MAPIExMessageBackupManager backupManager;

    public MapiRestoreTask( RestoreContext context, BackupEntry entry, File target, String taskName,
                            EventHandler ehandler )
    {
        super( context, entry, target, taskName );
        // Built once per task and shared by the existence checks, folder creation and the queued
        // post-restore task.
        backupManager = MapiBackupManagerFactory.createManager( ehandler );
    }

    protected void initialize()
    {
        super.initialize();
    }

    protected void createDirectory( FileEntry fentry )
    {
       // Any Throwable here, including a NullPointerException from a null MAPI type, is wrapped in
       // an IOException with its cause and rethrown unchecked.
       try
       {
           // Don't handle any computers, mapi store type
           if( fentry.getMapiType().equals( "PRIVATE_STORE_TYPE" ) ||
               fentry.getMapiType().equals( "PUBLIC_STORE_TYPE" ) ||
               fentry.getMapiType().equals( "SERVER_TYPE" ) ||
               fentry.getMapiType().equals( "USER_TYPE" ) )
           {
               return;
           }

           // Only entries whose type is not one of the four skipped above get here, and mkdirs
           // receives the mapped path together with that type.
           String mapifullpath = toRestorePath( fentry.getFullPath() );
           backupManager.mkdirs( mapifullpath, fentry.getMapiType() );
       } catch( Throwable t )
       {
           IOException mapiexp = new IOException( "[RestoreMapi.mkdir] Unexpected error" );
           mapiexp.initCause( t );
           throw sneakyThrow( mapiexp );
       }
    }

    private boolean messageExists()
    {
        try
        {
            String restorepath = toRestorePath( entry.getFullPath() );
            // The parent folder is everything before the last File.separator; with "/" as
            // separator, "/R/Inbox/m1" gives "/R/Inbox". A path without any separator makes
            // substring throw.
            String parentpath = restorepath.substring( 0, restorepath.lastIndexOf( File.separator ) );
            // Only MSExMessageExpt is wrapped below, and other exceptions pass out unchanged.
            return backupManager.isMessageExist( parentpath, entry.getName() );
        }
        catch( MSExMessageExpt mailex )
        {
            IOException e = new IOException( "[RestoreMAPI.isFileExist] Unexpected MSExMessageExpt" );
            e.initCause( mailex );
            throw sneakyThrow( e );
        }
    }

    protected boolean folderExists( FileEntry fentry )
    {
        try
        {
            String restorepath = toRestorePath( fentry.getFullPath() );
            return backupManager.isFolderExist( restorepath );
        }
        catch( MSExMessageExpt mailex )
        {
            IOException e = new IOException( "[RestoreMAPI.isFolderExist] Unexpected MSExMessageExpt" );
            e.initCause( mailex );
            throw sneakyThrow( e );
        }
    }

    public String getDisplayName()
    {
        return getDisplayPath();
    }

    protected String getDisplayPath()
    {
        // An empty stored display path is computed from the full path: node type "T" uses the path
        // alone, and other types add the entry's display name. A non-empty display path is
        // returned as it is.
        if( "".equals( entry.getDisplayPath() ) )
        {
            if( "T".equals( entry.getNodeType() ) )
                return MAPINodes.getDisplayPath( entry.getFullPath() );

            return MAPINodes.getDisplayPath( entry.getFullPath(), entry.getDisplayName() );
        }
        return entry.getDisplayPath();
    }

    protected void restore() throws RestoreException,
                                    InterruptedException
    {
        // When a matching message already exists it is logged and shown with status -1, and the
        // method returns before runDeltaRestore.
        if( messageExists() )
        {
            String message = context.messages.getMessage( "MAIL_SAME_MAIL_MSG",
                                                          getDisplayName() );
            context.ui.logMessage( message );
            context.ui.updateStatus( message, "", -1 );
            return;
        }
        // delta restore process here
        runDeltaRestore();
    } // End of restore()

    protected void postRestore()
    {
        try
        {
            // The task gets the same mapped path that restore used for its existence check.
            PostRestoreMailTask task = new PostRestoreMailTask( context, this, entry, taskName, target,
                                                                backupManager, toRestorePath( entry.getFullPath() ) );
            context.logger.execute( task, "[PostRestoreMailTask] " + taskName );
        }
        catch( Throwable t )
        {
            String message = "[RestoreMail.postRestore] Unexpected error. " + t.getMessage();
            IOException e = new IOException( message );
            e.initCause( t );
            throw sneakyThrow( e );
        }
    } // end of method postRestore()

    protected void restoreAll() throws RestoreException
    {
        // Only directory entries are processed; their direct children come from getEntries(), and
        // this method does not recurse.
        if( entry.isDirectory() == false )
        {
            return;
        }

        FileEntry dirEntry;
        ArrayList array = entry.getEntries();
        for( int i = 0; i < array.size(); i++ )
        {
            // Checked before each child, so a stop request ends the loop with a RestoreException
            // even partway through.
            if( context.stopRequested )
                throw new RestoreException( context.messages.getMessage( "USER_INTERRUPTED" ) );

            dirEntry = (FileEntry) array.get( i );
            if( context.backupSet.isSelected( dirEntry ) == false )
                continue;

            // The existence check only decides whether the creation message is logged;
            // createDirectory runs for every selected child either way.
            if( folderExists( dirEntry ) == false )
            {
                String message = context.messages.getMessage( "RESTORE_MGR_CREATE_DIR",
                                                              MAPINodes.getDisplayPath( dirEntry.getFullPath() ) );
                context.ui.logMessage( message );
                context.ui.updateStatus( message, "", -1 );
            }
            createDirectory( dirEntry );
        }
    }

    private String toRestorePath( String fullpath )
    {
        String target = fullpath;
        // With an empty restoreRoot the path is returned unchanged; otherwise resolveRestorePath
        // maps it using the source and restore roots.
        if( !"".equals( context.restoreRoot ) )
            target = FileRestoreTask2.resolveRestorePath( target, context.sourceRoot, context.restoreRoot );
        return target;
    } // *** End of toRestorePath ***

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
    {
        // The cast is unchecked and erased, so the original exception propagates; the return type
        // only allows callers to write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
