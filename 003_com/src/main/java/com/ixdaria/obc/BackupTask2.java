/*
 * Runs one mailbox backup of a backup set through the MAPI backup manager. The constructor
 * connects a file scanner, a MAPI message dispatcher and a block dispatcher; both dispatchers are
 * built with the same queue object. run() calls backupMailboxes(), then always reports the end to
 * the server, logs the stop status and stops the loggers. backupMailboxes() checks server flags
 * and starts the IPC thread, then sends a start request, runs pre-commands and counts mailbox
 * users across all sets. It then either does only a local copy, or builds the remote tree on a
 * separate thread while it reads the local tree, merges the two into change files and runs the
 * dispatcher. The static package-level accessors expose the task's state, including the volatile
 * aborted flag that most steps check before they do any work.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import com.ixdaria.afc.microsoft.MAPINodes$MAPINode;
import com.ixdaria.afc.microsoft.MAPINodes$MAPIUserNode;

/**
 * This class calculates the backup changes between the local and remote file trees
 * for the given backup set.
 * The merged lists will be passed to the dispatcher to run the backup job.
 */
public class BackupTask2 extends BackupTask
{
    /**
     * Added to the event source in the constructor and removed at the end of finishRun, so it
     * receives events from construction until the run finishes.
     */
    private EventListener eventListener = new BackupLogListener15(this);

    /**
     * Started only after the check for an already running held file in backupMailboxes. The outer
     * finally of that method asks it to stop, whether or not it was started.
     */
    private BackupIpcThread ipcThread;

    private static final boolean debugMode = SystemEnvironment.IS_WINDOWS_NT_OR_LATER;

    /**
     * True when the system property equals "true" in any letter case, or when the process runs
     * under a system account. When it is true, backupMailboxes skips the check for an already
     * running held file.
     */
    public static final boolean scheduled =
        "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler"))
        || SystemEnvironment.isSystemAccount();

    private boolean running = false;
    /**
     * Can be changed from other threads through setAborted; volatile makes each new value visible
     * to this thread without locking. backupMailboxes resets it to false at its start.
     */
    private volatile boolean aborted = false;

    private TimedLatch sleeper = new TimedLatch();
    /**
     * The same queue object goes to both MAPIMailBackupTask and BlockDispatcher in the
     * constructor, which connects the two dispatchers.
     */
    private EventPipe queue = new BoundedTaskQueue(1);

    /**
     * Assigned by buildRemoteTree and readLocalFiles. Each of these trees is released in the outer
     * finally of backupMailboxes if it was created.
     */
    private RemoteFileTree remoteTree;
    private MAPIMailLocalTree localTree;

    private BackupSet backupSet;

    /**
     * One nextValue() call goes into the start request and another into the end request.
     */
    private SequenceCounter statistics;

    private BackupFileScanner mailboxHandler;

    private String sourceName;

    private BackupLogger serverLog;

    private Thread remoteTreeThread;

    private MAPIMailBackupTask dispatcher;
    private BlockDispatcher dispatcherTask;

    /**
     * The IPC file for this set and sub-tree. It is deleted at the end of backupMailboxes if it
     * exists.
     */
    private File tempFile;

    private LocalFileTree localExtraTree;

    /**
     * Starts as info. logStopStatus changes it to "[erro]" or "[warn]", and finishRun passes the
     * final value to fireCompletedEvent.
     */
    private String logLevel = "[info]";

    private BackupListScanner uploader;

    private boolean localCopyEnabled = false;
    private BackupToLocalLogger localCopyTask =  null;
    private Uploader archiver = null;

    private String label;

    private MAPIExMessageBackupManager backupManager;

    /**
     * Both maps go from user name, meaning the last component of a user node path, to display
     * name. allUsers also holds the current set's users; otherUsers holds only users of other
     * sets.
     */
    private HashMap otherUsers;
    private HashMap allUsers;

    /**
     * The root under which the remote, local and extra local index files are created.
     */
    private File destination;

    /**
     * Creates a new BackupTask object
     *
     * @param context the current backup context
     * @param id the backup set id
     * @param guid the backup set sub-tree id
     * @param event an event source
     * @exception MSExMessageExpt thrown if there's any MSExMessage API error
     */
    public BackupTask2( BackupContext context, String id, String guid, BackupSetEvent event )
        throws MSExMessageExpt, BackupException
    {
        // Delegates with autoCleanup set to false.
        this( context, id, guid, event, false );
    }
    /**
     * Creates a new BackupTask object
     *
     * @param event an event source
     * @exception MSExMessageExpt thrown if there's any MSExMessage API error
     */
    public BackupTask2( BackupContext context,
                        String id,
                        String guid,
                        BackupSetEvent event,
                        boolean autoCleanup )
        throws MSExMessageExpt, BackupException
    {
        super( context, event );

        // The id must resolve to a backup set, because backupSet is dereferenced a few lines below
        // without a null check.
        backupSet = context.getServerInfo().getBackupSet( id );

        sourceName = guid;

        tempFile = getIpcFile( context, backupSet, guid );

        statistics = new SequenceCounter();

        serverLog = new BackupLogger( backupSet.getName(), guid, context );

        //init localCopyTask
        localCopyEnabled = BackupContext.getRuntimeConfig().isLocalCopySupported() && backupSet.getLocalSettings().isLocalEnabled();
        // localCopyTask stays null when local copy is disabled; markRunning and finishRun check
        // for null before using it.
        if( localCopyEnabled )
        {
            localCopyTask = new BackupToLocalLogger( backupSet, guid, context );
        }

        // The same manager instance is given to the dispatcher, the local tree and the archiver.
        backupManager = MAPIBackupManagers.getInstance();

        mailboxHandler = new BackupFileScanner( backupSet, event, autoCleanup );

        dispatcher = new MAPIMailBackupTask( mailboxHandler, event, backupSet, guid, queue, statistics, context );
        dispatcher.setMessageBackupManager( backupManager );

        dispatcherTask = new BlockDispatcher( event, queue );

        otherUsers = new HashMap();
        allUsers = new HashMap();

        destination = backupSet.getPreferredDir();
        // Falls back to the default directory when the preferred one is not accessible.
        if( !backupSet.isAccessible( destination ) ) destination = backupSet.getDefaultDir();

        localCopyEnabled = BackupContext.getRuntimeConfig().isLocalCopySupported() && backupSet.getLocalSettings().isLocalEnabled();

        event.addListener( eventListener );

        // Uses the default directory, not destination, so the IPC thread does not follow the
        // preferred-directory choice.
        ipcThread = new BackupIpcThread( backupSet.getDefaultDir(),
                                         event,
                                         scheduled,
                                         "[Thread][BackupIpcThread]" );
    }

    /**
     * The main task execution entry
     */
    public final void run()
    {
        // markRunning must come first because it starts the logger threads. Catching Throwable
        // keeps any failure from skipping the finally. There, recordBackupEnd reads the
        // dispatcher's stop status and sends it before logStopStatus logs it. finishRun runs last
        // because it stops the loggers and removes the listener.
        try
        {
            markRunning();

            backupMailboxes();
        }
        catch( Throwable t )
        {
            event.fireLogErrorEvent( t.getMessage() );
        }
        finally
        {
            recordBackupEnd();

            logStopStatus( messages.getMessage( dispatcher.getStopStatus() ) );

            finishRun();
        }
    }

    /**
     * Runs the mailbox backup.
     *
     * @exception IOException thrown if an I/O or protocol error has occurred.
     */
    public final void backupMailboxes()
        throws IOException
    {
        // Reset so that an abort left over from an earlier run on this object does not skip the
        // steps below.
        aborted = false;

        enableBackupPrivilege2( backupSet );

        // Lowers the priority of the thread that calls this method, which is the task thread when
        // called from run(). The priority is not restored afterwards.
        Thread.currentThread().setPriority( Thread.MIN_PRIORITY );

        try
        {
            // Gives text such as the OS description followed by the Java version in parentheses.
            String platform = SystemEnvironment.OS_DESCRIPTION
                            + " ("
                            + SystemEnvironment.getJavaVersion()
                            + ")";

            String version = BackupContext.getRuntimeConfig().getVersion();

            String serverInfo = messages.getMessage( version, platform, "5.5.7.4" );

            event.fireLogInfoEvent( serverInfo );

            KeyValueEntry log = new KeyValueEntry();

            log.key = serverInfo;
            log.value = "";
            log.index = -1;

            event.fireLogBackupEvent( log );
            event.fireLogServerInfoEvent( serverInfo );
            event.fireStartBackupEvent( "" );

            event.fireLogStartLocalEvent( "" );

            // Ends the run early with a warning status on a headless system when JVM royalty is
            // not enabled. Pre- and post-commands do not run because the inner try has not been
            // entered yet, but the outer finally still runs.
            if( !context.getServerInfo().isJvmRoyaltyEnabled() && SystemEnvironment.IS_HEADLESS )
            {
                event.fireLogWarnEvent( messages.getMessage( "NAS_ENABLE_JVM_ROYALTY" ) );

                dispatcher.setStopStatus( "BS_STOP_SUCCESS_WITH_WARNING" );

                return;
            }

            // The exception thrown here is caught by the outer catch and logged; post-commands are
            // not run.
            if( !context.getServerInfo().isMailModuleEnabled() )
            {
                throw new MSExMessageExpt( messages.getMessage( "BS_MSMAIL_MODULE_NOT_ENABLED" ) );
            }

            // Only for runs that are not scheduled: the held running file is deleted, then the
            // code waits 10000 ms. If the file exists after the wait, the run is reported as
            // interrupted by a running backup and returns.
            if( false == scheduled && ipcThread.isRunningHeld() )
            {
                File current = ipcThread.getRunningFile();

                current.delete();

                new TimedLatch().await( 10000 );

                if( current.exists() )
                {
                    event.fireInterruptedByRunning( "" );

                    return;
                }
            }

            ipcThread.start();

            // Failures are reported through fireInterruptedBySystemEvent rather than thrown, so
            // execution goes on past this call.
            sendStartRequest();

            // Called before the inner try, so if it throws, the outer catch logs the error and
            // post-commands are skipped.
            runPreCommands( backupSet.getPreCommands() );

            // loop through the user nodes of all backup sets, save the usernames to
            // "allUsers", and those of other backup sets also to "otherUsers"
            ArrayList backupSets = context.getServerInfo().getBackupSets();
            // Both loops handle a null list as empty.
            for( int i = 0 ; backupSets != null && i < backupSets.size() ; i++ )
            {
                BackupSet bs = (BackupSet) backupSets.get( i );

                ArrayList userNodes = bs.getUserNodes();
                for( int j = 0 ; userNodes != null && j < userNodes.size() ; j++ )
                {
                    MAPINodes$MAPINode node = (MAPINodes$MAPINode) userNodes.get( j );

                    if( node instanceof MAPINodes$MAPIUserNode )
                    {
                        String usernode_path = node.getPath();
                        // Takes the last path element; for example, node path "a/b/mbx1" gives
                        // "mbx1".
                        String username = new File( usernode_path ).getName();
                        // Users of the current set go only into allUsers; users of other sets go
                        // into both maps. A repeated user name overwrites the display name and
                        // counts once in allUsers.size().
                        if( backupSet.equals( bs ) )
                        {
                            allUsers.put( username, node.getDisplayName() );
                        }
                        else
                        {
                            otherUsers.put( username, node.getDisplayName() );
                            allUsers.put( username, node.getDisplayName() );
                        }
                    }
                }
            }

            // no. of mailbox can backup.
            int quota = context.getServerInfo().getMailboxQuota() - allUsers.size();

            // quota is the server mailbox quota minus the number of distinct users across all
            // sets. For example, a quota of 10 with 12 users gives -2, which logs that the quota
            // is exceeded and skips building the remote tree, the merge and the dispatcher.
            try
            {
                // With local copy enabled and verify-after set, only the local copy runs: no
                // remote tree, no merge and no dispatcher.
                if( localCopyEnabled && backupSet.getLocalSettings().isVerifyAfter() )
                {
                    // With an invalid local path, the error goes to both the main log and the
                    // local log, and nothing else is done in this branch.
                    if( !LocalBackupSettings.isValidPath( backupSet.getLocalSettings().getPath() ) )
                    {
                        String errorMsg = messages.getMessage( "BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST",  backupSet.getLocalSettings().getPath() );
                        event.fireLogErrorEvent( errorMsg );
                        event.fireLogLocalErrorEvent( errorMsg );
                    }
                    else
                    {
                        IdMapping.debug( "UploadMAPIMessageCmd", "Skip offsite backup");
                        // readLocalFiles must come before runLocalCopy, because runLocalCopy
                        // compares localExtraTree against localTree.
                        readLocalFiles();
                        readLocalExtraFiles();
                        runLocalCopy();
                    }
                }
                else
                {
                    IdMapping.debug( "UploadMAPIMessageCmd", "With offsite backup");
                    // quota >= 0 continue to backup.
                    if( quota < 0 )
                    {
                        event.fireLogErrorEvent( messages.getMessage( "BS_PROCESS_MAILBOX_QUOTA_EXCEEDED",
                                                                      backupSet.getLabel() ) );
                        // Reads the local tree so that the local copy below still has a tree to
                        // compare, even though offsite work is skipped.
                        if( backupSet.getLocalSettings().isLocalEnabled() )
                        {
                            readLocalFiles();
                        }
                    }
                    else
                    {
                        // buildRemoteTree only starts a background thread, so readLocalFiles runs
                        // on this thread at the same time as the remote download.
                        buildRemoteTree();
                        readLocalFiles();
                    }
                    // Runs while the remote tree thread may still be working. An IOException from
                    // runLocalCopy is only logged as a warning, but one from readLocalExtraFiles
                    // reaches the catch below.
                    if( localCopyEnabled )
                    {
                        IdMapping.debug( "UploadMAPIMessageCmd", "Local Copy Enable" );

                        if( !LocalBackupSettings.isValidPath( backupSet.getLocalSettings().getPath() ) )
                        {
                            String errorMsg = messages.getMessage( "BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST",  backupSet.getLocalSettings().getPath() );
                            event.fireLogErrorEvent( errorMsg );
                        }
                        else
                        {
                            readLocalExtraFiles();
                            try
                            {
                                runLocalCopy();
                            }
                            catch ( IOException e )
                            {
                                event.fireLogWarnEvent( e.getMessage() );
                            }
                        }
                    }
                    if ( remoteTreeThread != null)
                    {
                        // Joining before reading downloaded makes any write done on the remote
                        // tree thread visible here.
                        remoteTreeThread.join();
                    }

                    // A run that was not aborted needs downloaded to be true. Otherwise the
                    // failure message is thrown, logged by the catch below, and the merge is
                    // skipped.
                    if( !downloaded && !aborted )
                    {
                        throw new IOException(
                            messages.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
                                                 messages.getMessage( "BS_START_DOWNLOAD_REMOTE_FILES" ),
                                                 messages.getMessage( "BS_FAILED" ) ) );
                    }
                    if( quota >= 0 )
                    {
                        try
                        {
                            // The file lists are loaded before the merge. They are saved and
                            // closed in the finally even when the merge or the dispatcher fails.
                            mailboxHandler.loadFileLists();
                            mailboxHandler.setMailboxUsers( otherUsers, allUsers, quota );
                            mergeTrees();
                            runDispatcher();
                        }
                        finally
                        {
                            mailboxHandler.saveAndCloseFileLists();
                        }
                    }
                }
            }
            catch ( Exception e )
            {
                // Uses the exception text as the message key for the logged error.
                event.fireLogErrorEvent( messages.getMessage( e.getMessage() ) );
            }
            finally
            {
                // Post-commands run after success and after any failure caught in the inner block.
                runPostCommands( backupSet.getPostCommands() );
            }
        }
        catch( Exception e )
        {
            event.fireLogErrorEvent( messages.getMessage( e.getMessage() ) );
        }
        finally
        {
            // Stops the IPC thread and waits for the remote builder before the trees are released,
            // so the trees are not released while the builder may still use them.
            ipcThread.requestStop();

            if( remoteTreeThread != null )
            {
                try
                {
                    remoteTreeThread.join();
                }
                catch( InterruptedException e )
                {
                    // Restores the interrupt status so callers can see it; the releases below
                    // still run.
                    Thread.currentThread().interrupt();
                }
            }

            if( localTree != null ) localTree.release();

            if( remoteTree != null ) remoteTree.release();

            if( localExtraTree != null ) localExtraTree.release();

            if( tempFile.exists() ) FileUtil.delete( tempFile );
        }
    }

    /**
     * Build a sub-tree of remote connection.
     */
    private final void buildRemoteTree()
        throws IOException
    {
        // The abort check is repeated before the thread starts. An abort in between leaves
        // remoteTree set without a builder thread, and the outer finally still releases the tree.
        if( aborted ) return;

        SftIndexFile indexFile = RemoteFileTree.createFileTable( destination );

        remoteTree = new RemoteFileTree( indexFile, "ROOT", event );

        // Flushed before the background thread is created.
        remoteTree.flush();

        // The downloader receives this task rather than the tree itself.
        RemoteListDownloader2 task = new RemoteListDownloader2( this );

        if( aborted ) return;

        // Kept in a field so that backupMailboxes can join the thread both before reading
        // downloaded and in its finally.
        remoteTreeThread = new Thread( task, "Remote Tree Builder" );

        remoteTreeThread.start();
    }

    /**
     * Create a sub-tree of local directory.
     */
    private final void readLocalFiles()
        throws IOException
    {
        if( aborted ) return;

        SftIndexFile indexFile = DirectoryList.createTree( destination );

        localTree = new MAPIMailLocalTree( indexFile, backupManager, event );

        // The tree is scanned first and then browsed for the set. localTree is reassigned to the
        // value that browse returns, and later steps use that value.
        localTree.scan();

        String msg = messages.getMessage( "BS_START_READ_LOCAL_FILES" );
        event.fireLogInfoEvent( msg );
        // One entry is reused for the start and complete log lines, so all three fields are set
        // again before each fire.
        KeyValueEntry log = new KeyValueEntry();

        log.key = msg;
        log.value = "";
        log.index = -1;
        event.fireLogBackupEvent( log );

        localTree = localTree.browse( backupSet );

        msg = messages.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
                                   messages.getMessage( "BS_START_READ_LOCAL_FILES" ),
                                   messages.getMessage( "BS_COMPLETE" ) );
        event.fireLogInfoEvent( msg );
        log.key = msg;
        log.value = "";
        log.index = -1;
        event.fireLogBackupEvent( log );
    }

    /**
     * Merge local and remote trees to generate a change-set
     */
    private final void mergeTrees()
        throws IOException
    {
        if( aborted ) return;

        // Needs non-null remote and local trees. This runs only on the quota >= 0 branch, where
        // buildRemoteTree and readLocalFiles ran; they return early only when aborted, which is
        // checked above.
        mailboxHandler.generateChangeFiles( remoteTree, localTree );

        // Closed once the change files exist; the outer finally of backupMailboxes still calls
        // release on both trees.
        localTree.close();
        remoteTree.close();

        // Requests garbage collection and finalization after the tree data is closed; the JVM may
        // treat these calls as hints.
        System.gc();
        System.gc();
        System.gc();
        System.runFinalization();
    }

    /**
     * Create and start a block task dispatcher.
     */
    private final void runDispatcher()
        throws InterruptedException
    {
        if( aborted ) return;

        // The block dispatcher runs on its own thread, named with the set label. The message
        // dispatcher runs on the current thread, and the two share the queue. join waits until the
        // block dispatcher ends. An InterruptedException from sleep or join goes to the inner
        // catch of backupMailboxes.
        Thread thread = new Thread( dispatcherTask,
                "MSExchangeMail BackupSet Dispatcher: '"
                + backupSet.getLabel() + "'" );

        thread.start();

        Thread.sleep( 500 );

        dispatcher.run();

        thread.join();
    }

    /**
     * Indicates that the thread is now running
     */
    private final void markRunning()
    {
        // Read by other code through isRunning.
        running = true;

        if( null != serverLog ) serverLog.startLoggerThread();
        if( null != localCopyTask ) localCopyTask.startLoggerThread();
    }

    /**
     * Cleanup tasks done after the backup run.
     */
    private final void finishRun()
    {
        running = false;

        if( null != serverLog ) serverLog.stop();
        if( null != localCopyTask ) localCopyTask.stop();
        try
        {
            // The pipe name is the slot path, a separator, and the last name component of the work
            // directory's canonical path; for a work directory /x/work the name ends in "work". An
            // IOException is only printed, so the completion event still fires.
            if( null != windowsUtil )
            {
                String pipeName = windowsUtil.getMessagePipeSlotPath() + File.separator +
                                  context.getWorkDir().getCanonicalFile().getName();

                windowsUtil.sendPipe( pipeName, messages.getMessage( "BS_FINISH_BACKUP", backupSet.getLabel() ) );
            }
        }
        catch ( IOException e1 )
        {
            e1.printStackTrace();
        }

        event.fireCompletedEvent( logLevel );

        // Removed last, so the listener still receives the completed event fired just above.
        event.removeListener( eventListener );
    }

    /**
     * sends ending method to log web application
     */
    private final void recordBackupEnd()
    {
        ServerInfo srvInfo = context.getServerInfo();

        String host = srvInfo.getHost();
        String session = srvInfo.getKey();
        // Read before the request, so the status that is sent and the one passed to
        // fireLogEndLocalEvent are the same.
        String status = dispatcher.getStopStatus();
        String bsName = backupSet.getName();

        try
        {
            // Takes the next sequence value after the one used by the start request.
            EndBackupLogRequest t = new EndBackupLogRequest( host,
                                                             session,
                                                             bsName,
                                                             sourceName,
                                                             statistics.nextValue(),
                                                             status,
                                                             context );

            t.send( event );

            backupSet.setEndTime( System.currentTimeMillis() );

            // The end time and the set file are written only if send did not throw.
            // fireLogEndLocalEvent below fires in every case.
            initBackupSetFile( context );
        }
        catch( Exception ex )
        {
            event.fireLogErrorEvent( ex.getMessage() );
        }

        event.fireLogEndLocalEvent( status );
    }

    /**
     * Logs the stop status of the thread.
     *
     * @param status the stop status
     */
    private final void logStopStatus( String status )
    {
        // The status is compared with localized texts. Anything other than success-with-error or
        // success, including an empty status, is treated as a warning; for example, the
        // "BS_STOP_SUCCESS_WITH_WARNING" status set on the royalty path ends up here. logLevel
        // stays "[info]" on success.
        if( messages.getMessage( "BS_STOP_SUCCESS_WITH_ERROR" ).equals( status ) )
        {
            logLevel = "[erro]";

            event.fireLogErrorEvent( status );
        }
        else if( messages.getMessage( "BS_STOP_SUCCESS" ).equals( status ) )
        {
            event.fireLogInfoEvent( status );
        }
        else
        {
            logLevel = "[warn]";

            event.fireLogWarnEvent( status );
        }

        KeyValueEntry log = new KeyValueEntry();

        log.key = status;
        log.value = "";
        // Uses index 100, where the progress entries elsewhere use -1.
        log.index = 100;

        event.fireLogBackupEvent( log );
    }

    /**
     * Touch the server with a begin backup request.
     */
    private final void sendStartRequest()
    {
        if( aborted ) return;

        try
        {
            RemoteFileEntry entry = context.getRemoteFileEntry();

            String host = entry.getHost();
            String session = entry.getKey();

            InputStream stream = ( new LogStartBackupLog( host,
                                                          session,
                                                          backupSet.getName(),
                                                          sourceName,
                                                          statistics.nextValue(),
                                                          context ) ).openStream();

            // Only the first line of the reply is read; the reader is closed in the finally.
            BufferedReader reader = new BufferedReader( new InputStreamReader( stream ) );
            String reply;
            try
            {
                reply = reader.readLine();
            }
            finally
            {
                reader.close();
            }
            // The reply must be exactly the OK element. Any other reply, including null from an
            // empty stream, is thrown with its text and becomes an interrupted-by-system event;
            // nothing reaches the caller.
            if( !"<Reply><OK/></Reply>".equals( reply ) )
            {
                throw new Exception( reply );
            }
        }
        catch( Exception ex )
        {
            String msg = messages.getMessage( "BS_LOG_START_ERROR", ex.getMessage() );

            event.fireInterruptedBySystemEvent( msg );
        }
    }


    /**
     * Generate the Local extra tree
     *
     * @exception IOException IOException
     */
    private final void readLocalExtraFiles()
        throws IOException, InterruptedException
    {
        if( aborted ) return;

        String msg = messages.getMessage( "BS_EXTRA_LOCAL_BEGIN" );
        event.fireLogInfoEvent( msg );
        KeyValueEntry log = new KeyValueEntry();

        log.key = msg;
        log.value = "";
        log.index = -1;
        event.fireLogBackupEvent( log );
        event.fireLogServerInfoEvent( msg );
        // The index file sits under destination, alongside the local and remote trees.
        SftIndexFile indexFile = LocalFileTree.createTree( destination );

        localExtraTree = new LocalFileTree( indexFile, event );

        localExtraTree.scan();

        msg = messages.getMessage( "BS_EXTRA_LOCAL_START_READING_FILES" );
        event.fireLogInfoEvent( msg );
        log.key = msg;
        log.value = "";
        log.index = -1;
        event.fireLogBackupEvent( log );

        String extraLocalDesPath = backupSet.getLocalCopyPath( context );
        // The result of browse is cast to LocalFileTree, so browse must return that type. The tree
        // is browsed against the local copy path, not the source.
        localExtraTree = (LocalFileTree) localExtraTree.browse( backupSet, extraLocalDesPath );

        // Builds the completion line from the "start reading" text plus the complete text, using
        // BS_GENERAL_MSG rather than the symbol-in-center format.
        msg = messages.getMessage( "BS_GENERAL_MSG",
                                   msg,
                                   messages.getMessage( "BS_COMPLETE" ) );
        event.fireLogInfoEvent( msg );
        log.key = msg;
        log.value = "";
        log.index = -1;
        event.fireLogBackupEvent( log );
    }

    /**
     * This method calculates the change-sets and saves them to the specified output file objects.
     * They will be used as input for the sender classes.
     *
     * @exception IOException thrown if the change-sets cannot be generated.
     */
    private final void runLocalCopy()
        throws IOException, InterruptedException
    {
        if( aborted ) return;

        // The delete-old flag comes from the local settings.
        uploader = new BackupListScanner( backupSet,
                                          event,
                                          backupSet.getLocalSettings().isDeleteOld(),
                                          true );

        // Loaded before the try, so the finally that saves the lists runs only after a successful
        // load.
        uploader.loadFileLists();

        try
        {
            // Needs readLocalFiles and readLocalExtraFiles to have run first. Only localExtraTree
            // is closed here, because localTree is still needed by other steps.
            uploader.generateChangeFiles( localExtraTree, localTree );

            localExtraTree.close();

            System.gc();
            System.gc();
            System.gc();
            System.runFinalization();

            // Runs after generateChangeFiles because the archiver works from the change lists in
            // uploader.
            prepareArchive();

            // Specify the local path for the local copy
            String localPath = backupSet.getLocalCopyPath(context);
            RetentionPolicyTask retentionPolicy = new RetentionPolicyTask( context, backupSet, new File( localPath ), event );

            // An early return here still saves the lists through the finally, but skips the
            // retention policy and the end messages.
            if( aborted ) return;

            retentionPolicy.applyRetentionPolicy();

            String msg = messages.getMessage( "BS_EXTRA_LOCAL_END" );
            event.fireLogInfoEvent( msg );
            KeyValueEntry log = new KeyValueEntry();

            log.key = msg;
            log.value = "";
            log.index = -1;
            event.fireLogBackupEvent( log );
            event.fireLogServerInfoEvent( msg );
        }
        finally
        {
            uploader.saveAndCloseFileLists();
        }
    }

    private final void prepareArchive()
        throws IOException, InterruptedException
    {
        // remove old temp folder first
        File delTemp = new File( backupSet.getLocalSettings().getPath(),
                                 backupSet.getName() );
        // Removes a leftover folder, named after the set, under the local settings path.
        if( FileUtil.exists(delTemp) ) FileUtil.delete( delTemp );

        String localDesPath = backupSet.getLocalCopyPath( context );
        File exist = new File( localDesPath );
        // Creates the local copy directory, including any missing parents.
        if( !FileUtil.exists(exist) ) FileUtil.createDirectory( exist, true );

        RemoteFileEntry entry = context.getRemoteFileEntry();

        String host = entry.getHost();
        String session = entry.getKey();

        FileSetResolver remoteResolver = new FileSetResolver( host, session, context );

        // The archiver below uses the host and key returned by the resolver, not the ones taken
        // from the entry.
        remoteResolver.load( event );

        try
        {
            if( aborted ) return;

            // Specify the local path for the local copy task
            archiver = new Uploader( context,
                                          backupSet,
                                          sourceName,
                                          localDesPath,
                                          event,
                                          remoteResolver.getHost(),
                                          remoteResolver.getKey(),
                                          label,
                                          true, backupManager );

            // Run the local copy task
            archiver.runBackup( uploader, false );

            File tempnd = BackupFileSystem.resolveIndexFile( localDesPath, backupSet.getName(), sourceName );
            // Makes sure the index directory for this set and source exists after the copy.
            if( !FileUtil.exists(tempnd) ) FileUtil.createDirectory( tempnd, true );

            // Record the backup set in the local copy path
            BackupSetStorage.saveSetInfo( backupSet, localDesPath );
        }
        finally
        {
        }
    }

    /**
     * These package-level static accessors take the task as an argument and read or write its
     * private state.
     */
    static final boolean isRunning( BackupTask2 thread )
    {
        return thread.running;
    }

    static final MAPIMailBackupTask getDispatcher( BackupTask2 thread )
    {
        return thread.dispatcher;
    }

    static final BackupSet getBackupSet( BackupTask2 thread )
    {
        return thread.backupSet;
    }

    static final String getSourceName( BackupTask2 thread )
    {
        return thread.sourceName;
    }

    static final TimedLatch getSleeper( BackupTask2 thread )
    {
        return thread.sleeper;
    }

    static final BackupLogger getServerLog( BackupTask2 thread )
    {
        return thread.serverLog;
    }
    /**
     * Returns the value that was just assigned.
     */
    static final boolean setAborted( BackupTask2 thread, boolean value )
    {
        return thread.aborted = value;
    }
    static final BackupToLocalLogger getLocalCopyTask( BackupTask2 thread )
    {
        return thread.localCopyTask;
    }
    static final boolean isAborted( BackupTask2 thread )
    {
        return thread.aborted;
    }

    static final SequenceCounter getStatistics( BackupTask2 object )
    {
        return object.statistics;
    }

    static final RemoteFileTree getRemoteTree( BackupTask2 object )
    {
        return object.remoteTree;
    }

    /**
     * Read in backupMailboxes after the remote tree thread is joined; it is changed only through
     * setDownloaded.
     */
    private boolean downloaded = false;

    static final boolean setDownloaded( BackupTask2 object, boolean value ) { return object.downloaded = value; }
}
