/*
 * Restores one symbolic link as a task run by the restore's concurrency manager. conflictsWith
 * reports a clash with another link task for the same link path, or with any conflict-aware task
 * whose name occurs in this link's physical path, and getName2 offers this link path to the same
 * checks in other tasks. run creates the link or accepts an identical existing one. It then either
 * moves the restored temp file onto the link path or, under the keep-link-time settings, stamps
 * the backup time on the link. Failures go to ui.onError and are kept in error rather than thrown.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.ConflictAwareTask;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.ManagedTask;
import com.ixdaria.ani.util.FileInfo;

import java.io.File;

public class RestoreSymlinkTask implements ConflictAwareTask
{
    /**
     * Read once when the class loads. Tracing to standard output is on only when the property is
     * "true" in any letter case, and off when the property is unset.
     */
    public static final String debugProperty
    = System.getProperty
    ( "com.ixdaria.obc.core.rset.RestoreSymlinkOnFilesystemTask.debug" );
    public static final boolean debugEnabled
    = "true".equalsIgnoreCase( debugProperty );

    /**
     * Passed unchanged to FileOps.createSymlink and compared with the link type of an existing
     * entry.
     */
    byte symlinkType;
    String symlinkPath;
    /**
     * An existing entry counts as identical only when its canonical path equals this string
     * exactly.
     */
    String targetPath;
    /**
     * Searched by conflictsWith for the names of other tasks.
     */
    String physicalPath;
    RestoreContext restorer;
    File symlinkFile; // the real symlink to be restored
    File targetFile; // the backup file, may be identical of physical file
    BackupEntry jobInfo;
    String metadata;
    /**
     * The exception caught by run; it stays null when run succeeded or has not run.
     */
    Throwable error;

    /**
     * This class always deal with symlink physically on filesystem, and may be backupFile or symlinkForPhysicalFile. If
     * this task is for a SymlinkForPhysicalFile, the restored temp file will be renamed from backupFile to
     * symlinkForPhysicalFile. If it is for a regular symlink, then one new symlink will be created physically.
     * 
     * @param symlinkType
     *            : slinkLinkType
     * @param symlinkPath
     *            : symlink Path
     * @param targetPath
     *            : symlink target Path, canonical path
     * @param physicalPath
     *            : symlink's physical location
     * @param restorer
     *            : restoreContext
     * @param symlinkFile
     *            symlink File name
     * @param targetFile
     *            symlink file( tempFile ) name
     * @param jobInfo
     *            backupEntry
     * @param metadata
     *            : meta data
     */
    public RestoreSymlinkTask( byte symlinkType,
                    String symlinkPath,
                    String targetPath,
                    String physicalPath,
                    RestoreContext restorer,
                    File symlinkFile,
                    File targetFile,
                    BackupEntry jobInfo,
                    String metadata )
    {
        this.symlinkType      = symlinkType;
        this.symlinkPath      = symlinkPath;
        this.targetPath       = targetPath;
        this.physicalPath     = physicalPath;
        this.restorer         = restorer;
        this.symlinkFile      = symlinkFile;
        this.targetFile       = targetFile;
        this.jobInfo          = jobInfo;
        this.metadata         = metadata;
        this.error            = null;
        if ( debugEnabled )
        {
            String stackTrace =
            "#" + Thread.currentThread().getId() + ":"
                            + Thread.currentThread().getName();
            System.out.println( stackTrace
                            + " [RestoreSymlinkOnFilesystemTask] [create task] symlinkType:"
                            + this.symlinkType + " symlinkPath:" + this.symlinkPath
                            + " targetPath:" + this.targetPath + "(physically at:"
                            + this.physicalPath + " )" );
        }
    }

    /**
     * Tasks that are not conflict-aware never clash. Equal link paths block outright; otherwise
     * indexOf treats any occurrence of the other task's name as a match, so physicalPath
     * /data/a/b/link is blocked by a task named /data/a.
     */
    public boolean conflictsWith( ManagedTask task )
    {
        if ( !( task instanceof ConflictAwareTask ) )
        {
            return false;
        }

        // handle those pair of symlinks where the symlinkPath is the same, but 
        // target paths are different.
        
        if ( task instanceof RestoreSymlinkTask )
        {
            // two tasks with the same symlinkPath cannot run at the same time,
            // otherwise one will overwrite the other one
            RestoreSymlinkTask rsssTask = (RestoreSymlinkTask) task;
            boolean blocked = symlinkPath.equals( rsssTask.symlinkPath );
            
            if ( debugEnabled  )
            {
                if ( blocked )
                {
                    String stackTrace =
                    "#" + Thread.currentThread().getId() + ":"
                                    + Thread.currentThread().getName();

                    System.out
                    .println( stackTrace
                                    + " [RestoreSymlinkOnFilesystemTask]:  <on-hold> "
                                    + symlinkPath + " --> " + targetPath
                                    + " on hold bcos pended by the another same symlink "
                                    + rsssTask.symlinkPath
                                    + " --> " + 
                                    rsssTask.targetPath );
                }
            }
            
            if ( blocked ) return true;
        }

        // hold this task while another task works on a path inside its physical location
        String name2 = ( ( ConflictAwareTask ) task ).getName2();
        boolean blocked = ( physicalPath.indexOf( name2 ) > -1 );
        if ( debugEnabled  )
        {
            String stackTrace =
            "#" + Thread.currentThread().getId() + ":"
                            + Thread.currentThread().getName();
            if ( blocked )
            {
                System.out
                .println( stackTrace
                                + " [RestoreSymlinkOnFilesystemTask]:  <on-hold> "
                                + symlinkPath + " --> " + targetPath
                                + " on hold bcos pended by the file " + name2 );
            }
            else
            {
                System.out
                .println( stackTrace
                                + " [RestoreSymlinkOnFilesystemTask]:  <ready-to-run> "
                                + symlinkPath + " --> " + targetPath
                                + " is about to run by CM" );
            }
        }
        return blocked;
    }

    /**
     * The name other tasks' conflictsWith tests against their own paths.
     */
    public String getName2()
    {
        return symlinkPath;
    }

    public void cancel()
    {
    }

    public void run()
    {
        try
        {
            if ( debugEnabled )
            {
                String stackTrace =
                "#" + Thread.currentThread().getId() + ":"
                                + Thread.currentThread().getName();

                System.out
                .println( "\n" + stackTrace
                                + " [RestoreSymlinkOnFilesystemTask.run] create link: "
                                + symlinkPath + " --> " + targetPath );
            }

            // A leftover entry at the link path is accepted only when it has the same link type
            // and the same canonical target. Anything else raises an exception, which the catch
            // below turns into an error report.
            if ( FileOps.existsOnFilesystem( symlinkFile ) )
            {
                //skip: if same symlink already exists
                FileInfo ent = FileOps.getFileInfo( symlinkPath, false );
                if ( ent.getLinkType() == symlinkType
                                && ( targetPath.equals( ent.getCanonicalPath() ) ) )
                {
                    if ( debugEnabled )
                    {
                        String stackTrace =
                        "#" + Thread.currentThread().getId() + ":"
                                        + Thread.currentThread().getName();

                        System.out
                        .println( "\n" + stackTrace
                                        + " [RestoreSymlinkOnFilesystemTask.run] SKIP link: "
                                        + symlinkPath + " --> "
                                        + targetPath + " is already existing an identical entry on filesystem" );
                    }
                }
                else
                {
                    //throw exception if another symlink exists
                    throw new RuntimeException( "Cannot create symlink "
                                    + symlinkPath + " --> " + targetPath
                                    + " because it is exsiting on filesystem.");
                }
            }
            else
            {

                FileOps.createSymlink( symlinkType, symlinkPath, targetPath );

                if ( debugEnabled )
                {
                    String stackTrace =
                    "#" + Thread.currentThread().getId() + ":"
                                    + Thread.currentThread().getName();

                    System.out
                    .println( "\n" + stackTrace
                                    + " [RestoreSymlinkOnFilesystemTask.run] DONE  link: "
                                    + symlinkPath + " --> " + targetPath );
                }
            }

            // != compares references, so two File objects naming the same path still take this
            // branch. In it, whatever is at the link path is deleted and the restored temp file is
            // moved there in its place.
            if ( symlinkFile != targetFile )
            {
                symlinkFile.delete();
                FileOps.moveFile( targetFile, symlinkFile );
            }
            else if ( AppConfig.keepLinkTime || AppConfig.keepLinkTimeFallback )
            {
                long time = FileRestoreTask2.parseEntryDate( jobInfo ).getTime();
                FileOps.setLastModified( symlinkFile, time );
                if ( ! ( metadata == null || "".equals( metadata ) ) )
                {
                }
            }

            // Sent with -1 in all three values once the link has been handled without an
            // exception.
            restorer.ui.onItemUpdate( new Long( -1L ), new Long( -1L ),
                            new Long( -1L ) );
        }
        catch ( Exception th )
        {
            String msg =
            "[RestoreSymlinkOnFilesystemTask.run] " +"Path="+ symlinkPath +
                            "  target:"+targetPath+" Throwable= "
                + th.getMessage();
            if ( debugEnabled )
            {
                String stackTrace =
                "#" + Thread.currentThread().getId() + ":"
                                + Thread.currentThread().getName();

                System.out
                .println( "\n"
                                + stackTrace
                                + " [RestoreSymlinkOnFilesystemTask.run] create link failure: "
                                + symlinkPath + " --> " + targetPath +"\n"+"--failure caues-->" + msg );
            }
            
            restorer.ui.onError( msg );
            error = th;
        }
    }
}
