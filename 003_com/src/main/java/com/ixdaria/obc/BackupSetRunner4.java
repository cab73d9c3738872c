/*
 * Runs one local backup of a backup set, from the constructor's setup through the work that run()
 * drives. The constructor gathers the set, the built destination path, the backup time, two logger
 * collectors, the archiver, the transfer logger and the uploader. run() starts the collectors and
 * then runs runBackup. runBackup logs a header, runs the pre-commands, the archiver step and the
 * post-commands, builds the source tree, builds the destination tree, compares them, writes the
 * report, opens and writes a session and saves the set info. Each phase checks the shared stopped
 * flag only when it starts, and stopStatus rises from success to warning to error as problems are
 * seen.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.EventListener;

/**
 * Runs a local backup of the specified backup set.
 */
public class BackupSetRunner4 extends BackupTask
{
	
	private BackupSet backupSet;
	private String backupDate;
	private FileSystemBackupNode fileScanner = null;
	private Uploader reporter = null;
	private String backupType;
	private long backupTime;
	private LotusNotesBackup archiver = null;
	/**
	 * Added to event at the start of run() and removed in its finally block, so it receives every
	 * event fired during the run, including those fired on failure.
	 */
	private EventListener listener = new BackupJobLogListener(this);
	/**
	 * Set only through setStopped, and read at the start of each phase, so a phase that is already
	 * running is not interrupted.
	 */
	private boolean stopped = false;
	/**
	 * The log directory for this set and date, where writeReport looks for "error" and "warning"
	 * marker files; runBackup deletes the whole tree at the end.
	 */
	private File logDir;
	private SeedLoadLogger fileCollector;
	/**
	 * A message key; closeResources and writeReport may raise it, and writeReport passes it to the
	 * uploader, from which run() reads the final status back.
	 */
	private String stopStatus = "BS_STOP_SUCCESS";
	/**
	 * logCompletion changes it to "[erro]" or "[warn]", and stopCollectors then fires it with the
	 * completed event, so logCompletion must run first.
	 */
	private String statusPrefix= "[info]";
	private String destinationPath;
	private DatabaseBackupSetTask transferLogger;
	private BackupToLocalLogger databaseCollector = null;
	
	private File localRoot;
	private LocalFileTree fileReader;
	
    public BackupSetRunner4(BackupContext context, 
                                 String backupSetId,
                                 String backupDate,
                                 String backupType,
                                 String destinationPath,
                                 BackupSetEvent evt) throws LotusExpt, IOException
    {
        super(context, evt);
        
        this.backupSet = context.getBackupSetManager().getBackupSet(backupSetId);
        this.backupSet.setDestinationPath(destinationPath);
        this.destinationPath = buildLocalPath(context, destinationPath);
        this.backupType = backupType;
        this.backupDate = backupDate;
        Date backupDateObj = DateUtil.parse(backupDate, "yyyy-MM-dd-HH-mm-ss");
        // When the parse yields null, the current clock time becomes the backup time that the
        // archiver and the tree builder use.
        this.backupTime = backupDateObj == null ? System.currentTimeMillis() : backupDateObj.getTime();
        
        this.fileCollector = new SeedLoadLogger(
                backupSet.getId(), backupDate, context);
        
        this.databaseCollector = new BackupToLocalLogger(backupSet, backupDate, context);
        
        File userDir = new File(backupSet.getTempDir(),backupSet.getId());
        
        String key = backupSet.getEncryptionKey();
        this.archiver = new LotusNotesBackup(
                        userDir.getAbsolutePath(), backupTime, key,
                        backupSet, evt, context.getHomeDir().getCanonicalPath()); 
        

        logDir = getIpcFile(context, backupSet, backupDate);
        
        transferLogger = new DatabaseBackupSetTask(backupSet, evt, backupType, true, false);
        
        this.localRoot = backupSet.getLocalRoot();
        // An invalid configured local root is replaced by the set's default root before either
        // file tree is built.
        if(!backupSet.isLocalRootValid(this.localRoot)){
	       	this.localRoot = backupSet.getDefaultLocalRoot();  
        }
        RemoteFileEntry rfe = context.getRemoteFileEntry();
		String sourceType = rfe.getSourceType();
		String agentType  = rfe.getAgentType();
        FileSetResolver fsr = new FileSetResolver(sourceType, agentType, context);
        fsr.resolve(evt);
    	reporter = new Uploader(context, backupSet, backupDate,
                this.destinationPath, evt, // Local Destination Path
                fsr.getSourceList(),
                fsr.getFilterList(),
                "F", false);
    }
    
	/**
     * Executes the backup task.
     */
    public final void run()
    {
        event.addListener(listener);
        try
        {
            startCollectors();
            runBackup();
        }
        catch(Throwable t)
        {
            // Any Throwable, including errors, is logged to both the remote and the local error
            // channel, and the finally block still reports completion.
            event.fireLogErrorEvent(t.getMessage());
            event.fireLogLocalErrorEvent(t.getMessage());
        }
        finally
        {
        	// This reads the uploader's status, which writeReport sets from stopStatus; it is
        	// turned into message text before logCompletion compares it.
        	String restoreStatus = reporter.getStopStatus();
			String message = messages.getMessage(restoreStatus);        	
			logCompletion(message);
			logEndLocal(restoreStatus);
            // stopCollectors fires the completed event with the statusPrefix that logCompletion
            // has just set, so these calls must stay in this order.
            stopCollectors();
            event.removeListener(listener);
        }
    }
    
	private final void runBackup() throws IOException, InterruptedException
    {
        enableBackupPrivilege2(backupSet);
        Thread self = Thread.currentThread();
        // The whole backup, including the collection and comparison phases, runs at the lowest
        // thread priority.
        self.setPriority(Thread.MIN_PRIORITY);
        try
        {
            // LogHeader
            String localeName = BackupContext.getConfig().getLocaleName();
            StringBuffer msgBuffer = new StringBuffer(messages.getMessage(localeName, 
                    SystemEnvironment.OS_DESCRIPTION, 
                    "5.5.7.4"));
            String firstMsg = msgBuffer.toString();
            event.fireLogInfoEvent(firstMsg);
            event.fireLogLocalInfoEvent(firstMsg);
            BackupLogEvent logEvent = new BackupLogEvent();            
            logEvent.key = firstMsg;
            logEvent.value = "";
            // Progress entries in this class use index -1, while the completion entry in
            // logCompletion uses 100.
            logEvent.index = -1;
            event.fireLogBackupEvent(logEvent);            
            
            logStartLocal();
            
            event.fireStartBackupEvent("");
            
			// Pre-commands run before the archiver step, and the post-commands in the finally
			// block run even when that step throws.
			runPreCommands(backupSet.getPreCommands());
				
            try{
            	//Archiving phase
	            archiveDatabaseFiles();
            }finally{
	            if (fileScanner != null)
		        {
	            	fileScanner.stopScan();
		        }
				runPostCommands(backupSet.getPostCommands());
			}
           
            // Collecting and reading the local files
            try
            {
                // The order matters: collectFiles sets fileScanner and readFiles sets fileReader,
                // and closeResources needs both of them.
                collectFiles();
                readFiles();	

                closeResources();
            }
            finally
            {
                // This releases the tree only when a failure left fileScanner set, because
                // closeResources releases it and then sets it to null.
                if (fileScanner != null)
                    fileScanner.release();
            }
 
            // The report comes after the comparison, so the marker files and stopStatus reflect
            // everything that happened during processing.
            writeReport();
            
            // create the scan directory if missing
            File scanDir = BackupFileSystem.getScanDir(destinationPath, backupSet.getId(), backupDate);
            if(!FileUtil.exists(scanDir))
            	FileUtil.mkdirs(scanDir, true);     

        BackupSetSession session = 
        		(BackupSetSession) 
        		BackupContext.sessionManager.openSession(destinationPath, backupSet.getId(), backupSet.getName(), 
                    "rw", event, event);
        // The session is closed even when the write throws.
        try
        {
            session.write(0,null);
        }
        finally
        {
            BackupContext.sessionManager.closeSession(session);
        }

            // save backup set info
            BackupSetStorage.saveSetInfo(backupSet, destinationPath);
        }
        finally
        {
            // delete the log directory
            if(logDir.exists())
            	FileUtil.deleteTree(logDir);
        }
    }
	
	/**
	 * Only a backup type of exactly "DATABASE" turns archiver logging on; a LotusExpt is logged to
	 * both channels and does not stop the backup.
	 */
	private final void archiveDatabaseFiles()
	{
		if(stopped)
			return;
		
		try{
			boolean logging = false;
			if("DATABASE".equals(backupType))
				logging = true;

	        archiver.setLogging(logging);
		}catch (LotusExpt e) {
			event.fireLogLocalErrorEvent(e.getMessage());
            event.fireLogErrorEvent(e.getMessage());
		}
	}
	
	private final void collectFiles() throws IOException
	{
	    collectLocalFiles();
	}
	/**
	 * The tree is built from localRoot, and fileScanner is then replaced by the node that
	 * buildTree returns, so later releases act on that returned node.
	 */
	private final void collectLocalFiles() throws IOException
	{
		if(stopped)
			return;
        
        SftIndexFile sftIndexFile = DirectoryList.createTree(localRoot);
	    fileScanner = new FileSystemBackupNode(sftIndexFile, this.context, event);
		fileScanner.init();
	    
	    //LogInfo: Browsing Local Files ...
		String msg = messages.getMessage("BS_LOCAL_START_COLLECT_FILES");
		event.fireLogInfoEvent(msg);
        event.fireLogLocalInfoEvent(msg);
        BackupLogEvent logEvent = new BackupLogEvent();
		logEvent.key = msg; 
		logEvent.value = "";
		logEvent.index = -1;
        event.fireLogBackupEvent(logEvent);
	    
		fileScanner = fileScanner.buildTree(backupSet, backupTime);
		
	    msg = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
				                  msg,
				                  messages.getMessage("BS_COMPLETE"));
		event.fireLogInfoEvent(msg);
        event.fireLogLocalInfoEvent(msg);
        
        // The same log event object is reused for the completion message and fired again.
        logEvent.key = msg;
        logEvent.value = "";
        logEvent.index = -1;
        event.fireLogBackupEvent(logEvent);        
	}
	
	/**
	 * If a "warning" marker exists and the status is not already the error status, the status
	 * becomes the warning status, and a marker "error" always wins; for example, with both markers
	 * present the status ends as BS_STOP_SUCCESS_WITH_ERROR. transferLogger.finish runs even when
	 * the upload throws.
	 */
	private final void writeReport() throws IOException, InterruptedException
	{
		//WRITE LOGS
		if(stopped)
			return;
		
		try
        {
		    File error = new File(logDir, "error");
		    File warning = new File(logDir, "warning");
		    if (warning.exists() && !"BS_STOP_SUCCESS_WITH_ERROR".equals(stopStatus))
		        stopStatus = "BS_STOP_SUCCESS_WITH_WARNING";
		    if (error.exists())
		        stopStatus = "BS_STOP_SUCCESS_WITH_ERROR";

		    reporter.setStopStatus(stopStatus);
			reporter.runBackup(transferLogger, true);
        }
		finally
        {
			transferLogger.finish();
        }
	}
	
	/**
	 * Each collector is started only when it is not null; stopCollectors stops them with the same
	 * checks.
	 */
	private final void startCollectors()
    {
    	if(fileCollector!=null)
    		fileCollector.startLoggerThread();
    	if(databaseCollector != null)
            databaseCollector.startLoggerThread();
    }
	
	private final void stopCollectors()
    {
		if(fileCollector!=null)
        fileCollector.stopLoggerThread();
		if(databaseCollector!=null)
        databaseCollector.stopLoggerThread();
        // LogCompleted
          event.fireCompletedEvent(statusPrefix);
    }
	
	/**
	 * The argument is message text, not a key, so it is compared with the resolved messages; any
	 * text other than the error and success messages is logged as a warning, and success leaves
	 * the prefix at "[info]".
	 */
	private final void logCompletion(String stopStatus)
	{
		if(messages.getMessage("BS_STOP_SUCCESS_WITH_ERROR").equals(stopStatus))
		{
			statusPrefix = "[erro]";
			event.fireLogErrorEvent(stopStatus);
		}
		else if (messages.getMessage("BS_STOP_SUCCESS").equals(stopStatus))
		    event.fireLogInfoEvent(stopStatus);
		else 
		{
		    statusPrefix = "[warn]";
		    event.fireLogWarnEvent(stopStatus);
		}

		BackupLogEvent evt = new BackupLogEvent();
		evt.key = stopStatus;
		evt.value = "";
		evt.index = 100;
		event.fireLogBackupEvent(evt);		
			
	}
	
	/**
     * Builds the local destination path from the destination root, the host (without port)
     * and the source type.
     * @param context
     * @param destinationRoot
     * @return the local destination path
     */
    public final String buildLocalPath(BackupContext context, String destinationRoot)
    {
    	RemoteFileEntry fileEntry = context.getRemoteFileEntry();
    	// strip the port segment
    	String agent = fileEntry.getHostAddress();
    	// Everything from the first colon onward is dropped from the host address before it
    	// becomes a path segment.
    	int portIndex = agent.indexOf(":");
    	if(portIndex != -1)
    		agent = agent.substring(0, portIndex);
    	return (new StringBuffer().append(destinationRoot))
        				.append(File.separator)
        	            .append(agent)
        	            .append(File.separator)
        	            .append(fileEntry.getSourceType())
        	            .toString();        
    }  

    /**
     * The local start event is skipped when the run is stopped, but logEndLocal always fires the
     * end event from run()'s finally block.
     */
    private final void logStartLocal()
	{
    	if(stopped)
			return;
    	
    	event.fireLogStartLocalEvent("");  		
	}	

    private final void logEndLocal(String status)
	{
    	event.fireLogEndLocalEvent(status);    	
	}	

    /**
     * Builds a second tree from the same localRoot and browses it against destinationPath; the
     * result of browse is cast back to LocalFileTree and replaces fileReader.
     */
    private final void readFiles() throws IOException, InterruptedException
    {
		if(stopped)
			return;

	    SftIndexFile sftIndexFile = LocalFileTree.createTree(localRoot);
	    fileReader = new LocalFileTree(sftIndexFile, event);
		fileReader.init();
	    
	    //LogInfo: Reading Local Files ...
		String msg = messages.getMessage("BS_EXTRA_LOCAL_START_READING_FILES");
		event.fireLogInfoEvent(msg);
        event.fireLogLocalInfoEvent(msg);
        BackupLogEvent logEvent = new BackupLogEvent();
        logEvent.key = msg;
        logEvent.value = "";
        logEvent.index = -1;
        event.fireLogBackupEvent(logEvent);
	    
		fileReader = (LocalFileTree) fileReader.browse(backupSet, destinationPath);
		
	    msg = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
				                  msg,
				                  messages.getMessage("BS_COMPLETE"));
		event.fireLogInfoEvent(msg);
        event.fireLogLocalInfoEvent(msg);
        logEvent.key = msg;
        logEvent.value = "";
        logEvent.index = -1;
        event.fireLogBackupEvent(logEvent);
    }   
	
	/**
	 * When prepare or process throws, the error is logged, stopStatus becomes the error status and
	 * the backup goes on; both trees are then released, and fileScanner is set to null so that
	 * runBackup's finally does not release it again.
	 */
	private final void closeResources() throws IOException
	{
		if(stopped)
			return;
		
		// A failure while processing ends the backup with errors, and both trees are still released.
		try
		{
			transferLogger.prepare();
			transferLogger.process(fileReader, fileScanner);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			stopStatus = "BS_STOP_SUCCESS_WITH_ERROR";
			event.fireLogErrorEvent(e.getMessage());
			event.fireLogLocalErrorEvent(e.getMessage());
		}
        fileScanner.release();     
        fileScanner = null;
        fileReader.release();

        System.gc(); 
        System.gc(); 
        System.gc(); 
        System.runFinalization();
	}
	
	//Package friendly
	
	static final SeedLoadLogger getFileCollector(BackupSetRunner4 circuit)
    {
    	return circuit.fileCollector;
    }
   static final Uploader getReporter(BackupSetRunner4 circuit)
    {
    	return circuit.reporter;
    }
    
	/**
	 * Returns the value it assigns. The stop takes effect only at the next phase check in the
	 * runner.
	 */
	static final boolean setStopped(BackupSetRunner4 circuit, boolean stopped)
	{
		return circuit.stopped = stopped;
	}
	
	static final BackupToLocalLogger getDatabaseCollector(BackupSetRunner4 circuit)
    {
    	return circuit.databaseCollector;
    }
    
}
