/*
 * Runs the upload of one backup set on its own thread. It registers the set with the server,
 * fetches the remote file list, asks the server to purge, sends each file in the backup
 * directory's block folder, and finally reports the end of the backup. Each step is a server
 * command built from the same client, set and login values, and the session id comes from a
 * SessionInfo shared with the BlockUploader. Progress and errors go out as events on one
 * BackupSetEvent, which the log listener hears only while run is active. The stopped flag is set
 * when the server reports its quota exceeded, and it makes every later block send return at once.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventListener;

public class BackupSetUploadTask 
implements Runnable
{
    
    /**
     * Fixes the order in which block files are uploaded; the order itself is defined by
     * BlockFileComparator.
     */
    private static final Comparator nameComparator = new BlockFileComparator();
    
    //arguments
    private String userName;
    private String password;
    private String clientId;
    private String clientName;
    private String clientKey;
    private String backupSetName;
    private File backupDir;
    
    private String logPrefix;
    
    private BlockUploader uploader;
    private MessageQueue transferQueue;
    private BackupSetEvent event;
    private SessionInfo sessionInfo;
    /**
     * retryDelayer paces the add, purge, end-backup and block-send retries, while waiter paces
     * only the file-list download retries.
     */
    private PauseGate retryDelayer;
    private PauseGate waiter = new PauseGate();
    
    private LocaleUtil messages;
    
    private ObcConfig context;
    
    /**
     * Set to true once execute has finished, whether or not its steps succeeded.
     */
    private boolean done = false;
    
    /**
     * Create Upload Backup Set task.
     */
    public BackupSetUploadTask(String userName, String password, 
            String backupSetName, String clientId, 
            String clientName, String clientKey,
            File backupDir, ObcConfig context)
    {
        // The listener is built here but is added to event only for the duration of run, so events
        // fired outside run do not reach it.
        logListener = new UploadLogListener( this);
        stopped = false;
        running = false;
        
        retryDelayer = new PauseGate();
        // A one-slot queue handed to the BlockUploader along with the shared SessionInfo and
        // event; this class does not read it itself.
        transferQueue = new BoundedQueue( 1);
        event = new BackupSetEvent();
        sessionInfo = new SessionInfo();
        uploader = new BlockUploader( userName, password, backupSetName, clientId,
                transferQueue, sessionInfo, clientName, clientKey, backupDir, event, context);
        
        messages = ObcConfig.getRes();
        
        this.backupSetName = backupSetName;
        this.clientName = clientName;
        this.clientKey = clientKey;
        this.clientId = clientId;
        this.userName = userName;
        this.password = password;
        this.backupDir = backupDir;
        
        // run replaces this prefix with one that also carries the thread name, e.g. client pc1 and
        // set Daily give "Thread-3[pc1.Daily] ".
        logPrefix = "[" + clientName + "." + backupSetName + "] ";
        
        this.context = context;
    }
    
    public final void run()
    {
       
       logPrefix = Thread.currentThread().getName() + "[" + clientName + "." +
               backupSetName + "] ";
       event.addListener( logListener);
       
       try
       {
           execute();
       }
       catch (Exception e)
       {
           event.fireLogErrorEvent( e.getMessage());
       }
       finally
       {
           // Removing the listener in finally keeps it from hearing later events even when execute
           // fails.
           event.removeListener( logListener);
       }
    }
    
    
    /**
     * The steps run in a fixed order and the first one that throws skips the rest; the end-backup
     * report, the completion message and done happen in every case.
     */
    private final void execute()
    {
        try
        {
            addBackupSet();
            downloadRemoteFiles();
            purgeBackupSet();
            uploadBlocks();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        finally
        {
            logEndBackup();
            event.fireLogInfoEvent(DateUtil.now() + logPrefix + " Upload BackupSet " + backupSetName + " Completed");
            done = true;
        }
    }
    
    /**
     * Sends each regular file of backupDir/block as one block, in nameComparator order. A failure
     * on one block is logged and the loop goes on to the next block, so one bad file does not stop
     * the rest.
     */
    private final void uploadBlocks() 
    {
        
        File[] fileEntries = new File(backupDir, "block").listFiles();
        // listFiles returns null when the block folder is missing, is not a directory or cannot be
        // read, which ends the upload with nothing sent.
        if (fileEntries == null)
        {
            System.out.println(DateUtil.now() + logPrefix + " No Files in " 
                    + backupDir.getAbsolutePath());
            return;
        }
        
        Arrays.sort(fileEntries, nameComparator);
        for ( int i = 0; (fileEntries != null) && (i < fileEntries.length); i++)
        {
            try
            {
                File f = fileEntries[i];
                // Subfolders of the block folder are skipped; only files are sent.
                if ( f.isDirectory()) continue;
                String msg = DateUtil.now() + logPrefix +" Uploading BackupBlock :" + f.getName();
                System.out.println(msg);
                
                // The 32 KB buffered stream is closed in the finally below whether the send
                // returns or throws.
                InputStream is = new BufferedInputStream(
                        new FileInputStream( f ), 32768);
                
                try
                {
                    // The CdpFileRequest built with empty values only supplies its runtime class,
                    // and the real command comes from that class's eight-argument constructor. Its
                    // last parameter type is context.getClass(), so the constructor must be
                    // declared with exactly the runtime class of context, or getConstructor throws
                    // and the block is skipped by the catch below.
                    AbstractServerCommand cmd =
                        (AbstractServerCommand) (new CdpFileRequest(
                                "", "", "",
                                "", 0, userName,
                                password, this.context)).
                                getClass().getConstructor(new Class[] { String.class,                                          
                                    String.class,                                          
                                    String.class,                                          
                                    String.class,
                                    Integer.TYPE,
                                    String.class,
                                    String.class,
                                    context.getClass()}).
                                newInstance(new Object[] {
                                        clientName,
                                        clientKey, 
                                        backupSetName,
                                        clientId, 
                                        new Integer( sessionInfo.getSessionId()),
                                        userName, 
                                        password,
                                        this.context});

                    cmd.setDataStream( is);
                    cmd.setBackupSet( clientName, clientKey, backupSetName, clientId);
                    
                    sendBlockWithRetry(cmd);
                    
                    // release is reached only when sendBlockWithRetry returns normally; if it
                    // throws, the stream is still closed but release is not called.
                    cmd.release();
                }
                finally
                {
                    is.close();
                }
            }
            catch(Exception e)
            {
                // Covers file open errors, reflection failures and the maximum-retry exception
                // from sendBlockWithRetry.
                event.fireLogErrorEvent(e.getMessage());
                e.printStackTrace();
            }           
        }
    }
    
    /**
     * Sends one block until the first reply line says OK. Between tries it waits 5 s and doubles
     * the wait each time up to a 300 s cap: 5, 10, 20, 40, 80, 160, then 300 s. RETRY replies and
     * IOExceptions are retried; QUOTA_EXCEEDED sets stopped, and other replies or exceptions give
     * up on this block without throwing. If stopped is already set, nothing is sent, and once six
     * hours have passed since the first try, the next failed attempt throws to the caller.
     */
    private final void sendBlockWithRetry(final AbstractServerCommand cmd) throws Exception
    {
        
        long currentDelay = 5000;
        long totalDelay = 6 * 60 * 60 * 1000;
        long maxDelay = 5 * 60 * 1000;
        long maxTime = System.currentTimeMillis() + totalDelay;
        
        //retry until told to shut down
        while( !stopped)
        {
        	BufferedReader br = null;
            try 
            {
            	InputStream in = cmd.sendRequest();
            	try
                {
            		br = new BufferedReader(new InputStreamReader( in));
                	String line = br.readLine();
                	// Only the first line of the reply is read and compared as a whole, so
                	// anything else on that line sends it to the final else branch.
                	if ("<Reply><OK/></Reply>".equals( line)) return;
                	else if ("<Reply><QUOTA_EXCEEDED/></Reply>".equals( line))
                    {
                        // After this, every later call of this method returns at once without
                        // sending, so the remaining blocks are skipped; the current call still
                        // returns normally, so release runs.
                        stopped = true;
                        String msg = messages.getMessage("BS_QUOTA_EXCEEDED");
                        event.fireLogErrorEvent(DateUtil.now() + logPrefix + msg);
                        event.fireInterruptedByQuotaEvent("<Reply><QUOTA_EXCEEDED/></Reply>");
                        event.fireQuotaExceededEvent("<Reply><QUOTA_EXCEEDED/></Reply>");
                        return;
                        
                    }
                    else if ("<Reply><RETRY/></Reply>".equals( line))
                    {
                        
                        // There is no return here: a RETRY reply goes on to the deadline check and
                        // the wait below, the same as an IOException.
                        String msg = DateUtil.now() + logPrefix + "[ServerReplyRetry]" +
                        messages.getMessage("BS_RETRY_SENDING_BLOCK", new Long(currentDelay /1000));
                        event.fireLogInfoEvent( msg);
                    }
                    else
                    {//any other reply: log its error, if any, and stop
                        // The block is dropped for any reply other than OK, QUOTA_EXCEEDED and
                        // RETRY; an empty error string means there is nothing to log.
                        String err = ReplyParser.getError(line);
                        if (!"".equals(err))
                        {
                            String msg = DateUtil.now() + logPrefix + err;
                            event.fireLogErrorEvent( msg);
                        }
                        return;
                    }
                }
                finally 
                {
                	in.close();
                	if (br != null) br.close();
                }
            }
            catch(IOException ioe)
            {
                String msg1 = DateUtil.now() + logPrefix + "[IOException]" + 
                messages.getMessage("BS_RETRY_BLOCK", new Long((currentDelay /1000)), ioe.getMessage());
                event.fireLogInfoEvent( msg1);                   
            }
            catch(Exception e)
            {
            	// A non-I/O failure drops only this block, and uploadBlocks continues with the
            	// next one.
            	String msg1 = DateUtil.now() + logPrefix +
                "[UploadBackupBlockCmd.sendRequest][UnknownException] Skip uploading current block. Error='" +
                e.getMessage() + "'";
                event.fireLogErrorEvent( msg1);
                return;
            }
            //is the condition to cancel threads true?
            if (stopped) return;
            
            // maxTime is fixed before the first attempt, so the six hours include every wait, and
            // the check runs only after a failed attempt.
            if (System.currentTimeMillis() > maxTime)
            {
            	String msg3 = DateUtil.now() + logPrefix +
                "[Error][UploadBackupBlockCmd.sendRequest] Maximum retry reached";
                event.fireLogInfoEvent( msg3);
                Exception ex = new Exception(msg3);
                event.fireLogErrorEvent( ex.getMessage());
                // uploadBlocks catches this, logs the message again and moves on to the next
                // block.
                throw ex;
            }
            
            // The wait uses the delay before it is doubled, so the first retry waits 5 s.
            this.retryDelayer.await( currentDelay);
            
            // Once currentDelay reaches maxDelay it stays there; e.g. 160000 doubles to 320000 and
            // is cut back to 300000.
            if (currentDelay != maxDelay)
            {
                currentDelay += currentDelay;
                if (currentDelay > maxDelay)
                {
                    currentDelay = maxDelay;
                }
            }
            String msg3 = DateUtil.now() + logPrefix +
            "[UploadBackupBlockCmd.sendRequest] Retrying last block ...";
            event.fireLogInfoEvent( msg3);
            
        }
        
    }
    
    /**
     * stopped is set in sendBlockWithRetry on a quota-exceeded reply and is read by the block-send
     * and file-list download loops.
     */
    private boolean stopped = false;
    private boolean running = false;
    private EventListener logListener;
    
    /**
     * Reports the end of the backup to the server, trying up to 10 times with a 5-minute wait
     * after each failed try, the last one included. The stop status is read from the uploader
     * again before each try.
     */
    private final void logEndBackup()
    {
        event.fireLogInfoEvent( DateUtil.now() + logPrefix + " " + "Logging EndBackup '" + backupSetName + "' ...");
        boolean success = false;
        for(int j = 0; j < 10; j++) 
        {
            String status = this.uploader.getStopStatus();
            EndBackupCommand cmd = new EndBackupCommand(clientName, clientKey,
                    backupSetName, clientId, sessionInfo.getSessionId(), status, userName, password, this.context);
            success = cmd.checkEndBackupReply( event);
            if ( success)
            {
                break;
            }
            retryDelayer.await( 5 * 60 * 1000);    

        }
        if ( success)
        {
            event.fireLogInfoEvent( DateUtil.now() + logPrefix + " " +"Logged EndBackup '" + backupSetName + "'.");
        }
        else
        {
            event.fireLogErrorEvent( DateUtil.now() + logPrefix + " " +"Failed to log EndBackup '" + backupSetName + "'.");
        }
    }
    
    /**
     * Registers the backup set with the server and returns only after a request succeeds. Each
     * failure, Errors included since Throwable is caught, is logged and followed by a 5-minute
     * wait.
     */
    private final void addBackupSet()
    {
        
        for(int j = 0; true ; j++)
        {
            event.fireLogInfoEvent( DateUtil.now() + logPrefix+ " " +"Adding BackupSet '" + backupSetName + "' ...");
            try 
            {
                BackupSet3 cmd = new BackupSet3(clientName, clientKey, backupSetName, userName, password, this.context);
                cmd.sendAddRequest(event);
                event.fireLogInfoEvent( DateUtil.now() + logPrefix+" " + "Added BackupSet '" + backupSetName + "'.");
                return;
            }
            catch ( Throwable t ) 
            {    
                String msg = DateUtil.now() + logPrefix + " [BackupSetCmd.addBackupSet]: Error adding backup set. Exception = '"+
                t.getMessage() + "'. Will retry in " + new Long(5) + " mins";
                event.fireLogInfoEvent( msg);
                event.fireLogErrorEvent( t);

                retryDelayer.await( 5 * 60 * 1000);
            }
        }
    }
    
    /**
     * Follows the same retry pattern as addBackupSet, but waits 30 minutes after each failed purge
     * request.
     */
    private final void purgeBackupSet()
    {
        for(int j = 0; true ; j++)
        {
            event.fireLogInfoEvent( DateUtil.now() + logPrefix+" " + "Purging BackupSet '" + backupSetName + "' ...");
            try 
            {
                PurgeBackupFilesRequest purgeFileRequestCmd = new PurgeBackupFilesRequest (clientName, clientKey, backupSetName, userName,
                        password, this.context);
                purgeFileRequestCmd.sendPurgeRequest( event);
                event.fireLogInfoEvent( DateUtil.now() + logPrefix+" " + "Purged BackupSet '" + backupSetName + "'.");
                return;
            }
            catch ( Throwable t ) 
            {    
                String msg = DateUtil.now() + logPrefix + " [BackupSetCmd.purgeBackupSet]: Error purging backup set. Exception = '"+ t.getMessage() + "'. Will retry in " + new Long(30) + " mins";
                event.fireLogInfoEvent( msg);
                event.fireLogErrorEvent( t);

                retryDelayer.await( 30 * 60 * 1000);
            }
        }
    }
    
    /**
     * Fetches the remote file list as a gzip stream and loads it into a FileListState, retrying
     * every 5 minutes for up to six hours; it returns at once if stopped is set. If time runs out
     * without a successful load, an interrupted-by-system event is fired, yet execute still goes
     * on to purge and upload.
     */
    private final void downloadRemoteFiles()
    {
        if ( stopped ) return;
        
        FileListState state = new FileListState();

        event.fireLogInfoEvent( DateUtil.now() + logPrefix + messages.getMessage( "BS_START_DOWNLOAD_REMOTE_FILES" ) );

        long currentDelay = 5 * 60000;
        long totalDelay = 6 * 60 * 60 * 1000;
        long maxTime = System.currentTimeMillis() + totalDelay;
        
        while (System.currentTimeMillis() < maxTime && !stopped)
        {
            try
            {
               InputStream in = new GetFileListPath(
                       clientName, clientKey, backupSetName, 
                       clientId, sessionInfo.getSessionId(), userName, password, this.context).sendRequest();
                // in is reassigned to the gzip wrapper inside this try, so the finally closes the
                // wrapper, or the raw stream if wrapping threw.
                try
                {
                    in = new TolerantGzipInputStream(in);
                    state.load(in);
                }
                finally
                {
                    in.close();
                }
                event.fireLogInfoEvent( DateUtil.now() + logPrefix +
                        messages.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
                                messages.getMessage( "BS_START_DOWNLOAD_REMOTE_FILES" ),
                                messages.getMessage( "BS_COMPLETE" ) ) );

                return;  
            } 
            catch (Exception e)
            {
                // A failure after stopped is set is neither logged nor followed by a wait, and the
                // while condition then ends the loop.
                if ( !this.stopped)
                {
                    event.fireLogInfoEvent( DateUtil.now() + logPrefix + e.getMessage());
                    // The 300 in this message matches currentDelay, which is 300000 ms.
                    event.fireLogInfoEvent( DateUtil.now() + logPrefix + messages.getMessage("BS_RETRY_SENDING_BLOCK", new Long(300)));
                    waiter.await( currentDelay);
                }
            }
        }
        if (!stopped)
        {
            event.fireInterruptedBySystemEvent( DateUtil.now() + logPrefix +  messages.getMessage( "GET_REMOTE_LIST_ERROR" ) );
        }
        
    }
}
