package com.ixdaria.backup;

import javax.crypto.NoSuchPaddingException;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.ObcRes;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

/**
 * The constructor registers the status listener with eventSink, and run removes it in its finally
 * block, so the listener is attached only for the span of one run call, whether executeBackup
 * returns or throws.
 */
public
class RequestGenerator
implements Runnable
{
    // Operates on FileList, converting the flat sorted list to cascaded backup Requests.

    protected static boolean macOsTenTwoOrLater = PlatformFlags.isMac && (System.getProperty ("os.version").compareTo ("10.2") >= 0 || System.getProperty ("os.version").matches("10\\.1\\d.*"));
    /**
     * Receives this generator as its constructor argument. It is added to eventSink in the
     * constructor and removed when run ends.
     */
    protected               LogEventListener listener      = new BackupStatusListener (this); // Log listener instance.
    /**
     * A single instance serves every delta file in turn. It is attached to the fresh
     * ChecksumGenerator built for each delta in processUpdatedEntries and detached in that file's
     * finally block.
     */
    private                 ProcessEventListener checksumCallback = new DeltaLogListener (this);
    /**
     * Static, so it is fetched once when the class loads and shared by every instance. It supplies
     * all message strings and formatted messages used in the log and dialog events.
     */
    protected static        ObcRes   resources     = ObcConfig.getResources();
    /**
     * Supplies the buffer size, the delta settings and limits, the temp checksum and delta files,
     * the app type, and the streams that uploadData reads from.
     */
    protected               BackupSet           backupSource;

    protected String               hostName;
    protected String               hostId;
    protected String               sourcePath;
    protected String               backupSetName;
    /**
     * Byte budget for one request, fixed from the backup set's buffer size at construction. Every
     * builder tracks the room left as maxBatchSize minus the request's current size, then
     * subtracts each entry's size as it is added.
     */
    protected long                 maxBatchSize;
    /**
     * Receives every finished request. Nothing is enqueued for a phase whose iterator is empty.
     */
    protected MessageQueue         requestWriter;
    protected RequestOptions       options;
    protected BackupSetChangeGenerator fileList;
    protected BackupSetEvent           eventSink;

    /**
     * Checked at the start of each phase, before each item and after each block read. Once it is
     * true, the phases return early and uploadData abandons the current file mid-stream.
     */
    protected boolean             cancelled       = false;
              public    String            stopStatus      = "BS_STOP_SUCCESS";
    /**
     * Shared by all phases, so the every-128th-item collection counts items across phases rather
     * than restarting in each phase.
     */
    protected int                 gcCounter       = 0;               // Object garbage collection counter.

    /**
     * Written by processNewEntries and processUpdatedEntries and replaced by uploadData whenever a
     * file's data overflows the budget. Each file phase enqueues the last instance itself once its
     * loop ends.
     */
    protected AbstractServerCommand currentRequest;      // Holds local copy of the "current" request object
    protected ObcConfig             jobContext;
    /**
     * An empty value is replaced by the backup set's default destination name on the first updated
     * file that reaches that check. "F" skips the server-side delta. "D" is labelled differential,
     * and anything else incremental. uploadDelta also sends this value as the file type.
     */
    private           String            deltaMode;

    protected int                 totalCount = 0;
    /**
     * Runs on across all phases against totalCount. Each phase increments it before using it, so
     * the count messages start at 1.
     */
    protected int                 currentCount;
    /**
     * Starts as the pending size plus the estimated overhead, then moves during the run as
     * checksum and delta file sizes become known. Each change is re-sent with
     * fireSetTotalSizeEvent.
     */
    protected long                totalBytes = 0;
    /**
     * Grows by the size argument of each completed upload and by OVERHEAD_SIZE_PER_ENTRY for each
     * deleted, moved or permission entry. The dialog events add the live stream position to it.
     */
    protected long                uploadedBytes = 0;
    protected long                byteCounter = 0;
    /**
     * Fixed byte weight given to each deleted, moved or permission entry. It is used both in the
     * up-front estimate and as the progress step when such an entry is processed, so the two
     * match.
     */
    protected final static int    OVERHEAD_SIZE_PER_ENTRY = 1500;
    protected long                estimatedOverhead = 0;

    /**
     * Replaced with a new generator for each updated file that takes the server-delta path.
     */
    protected ChecksumGenerator checksumGenerator = null;
              private static    MacUtil macUtil             = null;
              private static    WindowsUtil windowsUtil         = null;
    static {
               // Creates at most one platform helper when the class loads. macOsTenTwoOrLater
               // compares os.version as a string, so "10.2" and "11.0" pass by ordering. "10.15.7"
               // sorts below "10.2" and passes only through the 10.1x pattern, while "10.1.5"
               // fails both tests.
               if (PlatformFlags.isWindows) windowsUtil = new WindowsUtil();
               else if(macOsTenTwoOrLater) macUtil=new MacUtil();
           }
           
    protected long                baseSize = 0;
    /**
     * Progress counter for the backup dialog. It advances by the bytes of blocks sent and by the
     * fixed overhead of small entries.
     */
    protected long                dialogProgress = 0;
    protected long                startTime = 0;
    private String currentFileName;
    /**
     * Counts new and updated items that reached the end of their loop body, including ones whose
     * upload failed and was logged.
     */
    protected int completedCount = 0;
    protected long                creationTime = System.currentTimeMillis();


    /**
     * backupSource, jobContext, options and eventSink are all dereferenced here or later without
     * null checks, so all must be set. Host name, host id and the session id (stored as
     * sourcePath) are read once at construction.
     */
    public RequestGenerator (

        BackupSetChangeGenerator fileList,
        BackupSetEvent           eventSink,
        BackupSet                backupSource,
        String                   backupSetName,
        MessageQueue             requestWriter,
        RequestOptions           options,
        ObcConfig                jobContext,
        String                   deltaMode)
    {
        this.backupSource = backupSource;
        this.fileList    = fileList;
        this.maxBatchSize = backupSource.getBufferSize();
        this.eventSink = eventSink;
        this.requestWriter = requestWriter;
        this.jobContext = jobContext;
        hostName = jobContext.getConfigStore().getHostName();
        hostId   = jobContext.getConfigStore().getHostId();
        sourcePath = backupSource.getSessionId ();
        this.backupSetName = backupSetName;
        this.options = options;
        this.eventSink.addListener (listener);
        this.deltaMode = deltaMode;
    }

    /**
     * Whatever way executeBackup ends, the finally block detaches listener from the sink. A
     * runtime exception thrown before executeBackup's own try block still reaches the thread after
     * that cleanup.
     */
    public final void run()
    {
        try {
            if (false) {
                throw (InterruptedException) null;
            }
            executeBackup ();
        }
        catch (InterruptedException e) {
            e.printStackTrace (); // Debug

            String footprint = "[RequestGenerator.run]: Fatal Exception '" + e.getMessage () + "'";
            eventSink.fireLogErrorEvent (e.getMessage ());
            return ;
        }
        finally {
            eventSink.removeListener (listener);
        }
    }

    /**
     * Holds a resource key, "BS_STOP_SUCCESS" unless setStopStatus has replaced it.
     */
    public final String getStopStatus ()
    {
        return stopStatus;
    }

    public final void setStopStatus (String status)
    {
        stopStatus = status;
    }

    protected final boolean isCancelled ()
    {
        return cancelled;
    }

    /**
     * Sets the totals before any request is built, so the progress bar has its full size up front.
     * Errors in the phases do not escape this method.
     */
    private final void executeBackup ()
    {
        this.startTime = System.currentTimeMillis();

        // totalCount covers every entry kind, and currentCount advances against it through all
        // phases.
        eventSink.fireSetTotalNoProcessEvent (new Integer (fileList.getTotalCount ()));
        totalCount = fileList.getTotalCount ();

        // workout amount of process
        // calculated by deleted count + moved count + permission count, each with a fixed overhead
        int otherFilesCount = fileList.getDeletedCount() + fileList.getMovedCount () + fileList.getPermissionCount();
        baseSize = fileList.getPendingSize();

        // The long cast makes the multiplication run in long arithmetic. Example: 4 deleted, 2
        // moved and 4 permission entries give 10 × 1500 = 15,000 bytes. With 2,000,000 pending
        // bytes, the reported total becomes 2,015,000.
        estimatedOverhead = otherFilesCount * (long) OVERHEAD_SIZE_PER_ENTRY;

        totalBytes = baseSize + estimatedOverhead;

        eventSink.fireSetTotalSizeEvent (new Long(totalBytes));

        // Each phase returns early on cancel. An exception from any phase skips all later phases
        // and is logged through the sink, yet the finally block below still fires the
        // no-more-request event.
        try {

            processNewFiles ();
            
            processUpdatedFiles ();

            processUpdatedResources ();

            processMovedFiles ();

            processDeletedFiles ();
            
            processPermissions();
            
        }
        catch (Exception e) {
        	e.printStackTrace (); // Debug

            String footprint = "[RequestGenerator.execute]: Fatal Exception = '" + e.getMessage () + "'"; // Debug
            eventSink.fireLogErrorEvent (e.getMessage ());
            return ;
        }
        finally {
            eventSink.fireNoMoreRequestEvent ("");
        }
    }

    protected void processNewFiles() throws NoSuchPaddingException, BackupSettingException, IOException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException
    {
    	// The CdpFileRequest built here is used only for its class. Subclasses can override this
    	// to pass a different command class with the same constructor shape to processNewEntries.
    	this.processNewEntries(new CdpFileRequest("", "", "", "", 0, jobContext).getClass());
    }

    /**
     * <br>Process Handling of new entries May vary with different BS plugin
     *
     * @param fileCmd File Command Class
     */
    protected void processNewEntries(Class fileCmd) throws NoSuchPaddingException, BackupSettingException, IOException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException
    {
        if (cancelled) return ;  // Exit point 1 - user cancelled backup.

        // Extract all new files.
        Iterator iterator = fileList.getNewFiles();
        if (!iterator.hasNext()) return ; // Exit point 1a.

        // getConstructor matches parameter types exactly. The command class therefore needs a
        // public constructor taking four Strings, an int and exactly the runtime class of
        // jobContext; if it lacks one, NoSuchMethodException ends every later phase through
        // executeBackup's catch.
        Class[] param = new Class[] { 	String.class, 
        		String.class, 
        		String.class, 
        		String.class, 
        		int.class, 
        		jobContext.getClass()};
        Object[] args  = new Object[] {             hostName,
                hostId,
                sourcePath,
                backupSetName,
                new Integer (options.getOptionValue ()),
                jobContext};

        // uploadData appends to this request and swaps in fresh ones when the budget runs out.
        // After the loop, only a non-empty last request is enqueued. A cancel return inside the
        // loop leaves that final partial request unenqueued.
        currentRequest = (AbstractServerCommand)fileCmd.getConstructor(param).newInstance (args);
        
        while (iterator.hasNext ()) {
            if (cancelled) return ;  // Exit point 2 - user cancelled backup.
			currentCount++;
            // The masked test is true when the counter reaches a multiple of 128, for example at
            // items 128 and 256. This holds only when PlatformFlags.periodicGc is set.
            if (PlatformFlags.periodicGc && (++gcCounter & 0x7f) == 0) {
                System.gc ();  // Ensure gc only once every 128 items.
            }

            FileEntry3   nextItem         = (FileEntry3)iterator.next ();
            String       tag              = nextItem.getOwner ();
            // Kept for the static getCurrentFileName accessor. Only the new and updated phases
            // update it.
            this.currentFileName = nextItem.getLogString ();
            eventSink.fireSetCurrentFilenameEvent (nextItem.getLogString ());

            String displayName = nextItem.getComment ();
            String extType  = nextItem.getExtType();
			String subType  = nextItem.getSubType();
			String hash		= nextItem.getHash();
			String encoding  = nextItem.getEncoding();
			
			String status  = nextItem.getStatus();
			
			String version = nextItem.getVersion();
			String ownerName = nextItem.getOwnerName();
			
            // Entries flagged compressed are sent as type "T", a header-only entry with no data
            // and no checksum. The continue skips the temp-file delete, completedCount and the
            // progress event below.
            if (nextItem.isCompressed ()) {
                uploadEntry  (fileCmd, tag, nextItem.getLogString(), "BS_NEW_DIR_PROCESS", "T", 
                		0,
                		0,
                		extType,
                		subType,
                		hash,
                		encoding, 
                		status, 
                		version,
                		"", 
                		displayName,
                		ownerName,
                		0,
                    	currentCount, totalCount); // No checksum.
                continue;
            }

            try {
            	// The value of getModifiedTime serves as the size here. It is tested against the
            	// minimum delta size and passed as the upload's size argument, while getSize goes
            	// in the lastModified slot.
            	long actualSize = nextItem.getModifiedTime();
            	long versionNum = nextItem.getCount();

            	boolean isFileDeltaEnabled = jobContext.getSessionInfo().isBlockDeltaEnabled();
            	boolean isBackupSetDeltaEnabled = backupSource.isDeltaEnabled();
            	// The strict comparison means a file exactly at the minimum gets no checksum. With
            	// a minimum of 1,048,576, a file of 1,048,576 bytes is uploaded plainly and one of
            	// 1,048,577 qualifies. Zero-length files never qualify.
            	boolean isMinDeltaSizeRight  = actualSize > backupSource.getMinDeltaSize() && actualSize > 0;

            	// generate a delta only when block delta is enabled for the session and the backup set and the file is large enough
            	boolean genDelta = isFileDeltaEnabled && isBackupSetDeltaEnabled && isMinDeltaSizeRight;
            	// For a new file, the delta flag means building its checksum file while uploading.
            	// uploadFileEntry writes chkFile through openDeltaStream, then uploadChecksum
            	// sends that file as type "C". The finally block deletes it even if either upload
            	// throws.
            	if (genDelta)
            	{
            		File chkFile = backupSource.getChecksumTempFile();
            		try {
            			// The length is read before this entry's upload writes chkFile, so the
            			// total grows by whatever the file held at that moment.
            			totalBytes += chkFile.length();
            			eventSink.fireSetTotalSizeEvent(new Long(totalBytes));
            			uploadFileEntry (fileCmd, tag, nextItem.getLogString(), "BS_NEW_FILE_PROCESS", genDelta, chkFile, "F",
                				actualSize,
            					nextItem.getSize(),
            					extType, 
            					subType, 
            					hash,
            					encoding,
            					status, 
            					version, 
                                "",
                                displayName,
                                ownerName,
            					versionNum,
            					currentCount, totalCount);
            			uploadChecksum (fileCmd, chkFile.getPath(), nextItem.getLogString(), chkFile.length(), chkFile.lastModified (), "", currentCount, totalCount);
            		} finally {
            			chkFile.delete();
            		}
            	}
            	else {
            		// Only a disabled session-level block delta raises the warning. A backup set
            		// with delta off, or a file below the minimum size, goes to the plain upload
            		// silently.
            		if (!(isFileDeltaEnabled))
            		{
            			String info = resources.getString ("BS_DELTA_BLOCK_NOT_ENABLED");
            			eventSink.fireLogWarnEvent (info);
            			eventSink.fireLogServerWarnEvent(info);
            		}
            		uploadEntry  (fileCmd, tag, nextItem.getLogString(), "BS_NEW_FILE_PROCESS", "F", 
            				actualSize,
            				nextItem.getSize(),
                    		extType,
                    		subType,
                    		hash,
                    		encoding,  
                    		status,
                    		version,  
                    		"",
                    		nextItem.getComment(),
                    		ownerName,
            				versionNum,
                    		currentCount, totalCount); // No checksum.

            	}

            	// Deleting the source is skipped after a cancel. Otherwise deleteTempFile removes
            	// the path only for database-type sets that have temp files.
            	if (!(cancelled)) deleteTempFile(tag);
            }
            catch (Exception e)
            {
            	String info =  resources.getMessage ("BS_PROCESS_NEW_FILE_ERROR", nextItem.getLogString(), e.getMessage());
            	info = resources.getMessage ("BS_COUNT", new Integer(currentCount), new Integer(totalCount), info);
            	eventSink.fireLogErrorEvent (info);
            	LogEvent logEvent = new LogEvent ();
       			logEvent.message = info;
       			logEvent.detail = "";
       			logEvent.level = -1;
       			eventSink.fireLogBackupEvent (logEvent);
            }

            completedCount++;
            DialogProgressEvent dialogEvt = new DialogProgressEvent();
    		dialogEvt.uploadedBytes = uploadedBytes;
    		dialogEvt.dialogProgress = dialogProgress;
            eventSink.fireSetBackupDialogEvent(dialogEvt);
        }
            
        // isEmpty guards against sending a request that received no entry, for example when every
        // item failed before uploadData added anything.
        if (!currentRequest.isEmpty()) {
            requestWriter.enqueue (currentRequest);
        }
    }

    protected void processUpdatedFiles()
    throws IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
    {
    	// As with new files, the instance exists only to supply UpdatedFileLog's class. The
    	// constructor rule for the command class is the same.
    	this.processUpdatedEntries(new UpdatedFileLog("", "", "", "", 0, jobContext).getClass());
    }
    /**
     * <br>Process Handling of updated entries May vary with different BS plugin
     *
     * @param fileCmd File Command Class
     */
    protected void processUpdatedEntries(Class fileCmd) throws IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
    {
        //Cancel the backup
        if (cancelled) return ;

        // Extract all updated files.
        Iterator iterator = fileList.getUpdatedFiles ();
        if (!iterator.hasNext ()) return ;

        Class[] param = new Class[] { 	
        		String.class, 
        		String.class, 
        		String.class, 
        		String.class, 
        		int.class, 
        		jobContext.getClass()};
        Object[] args  = new Object[] {             hostName,
                hostId,
                sourcePath,
                backupSetName,
                new Integer (options.getOptionValue ()),
                jobContext};

        // Same exact-match constructor lookup and the same sharing of currentRequest with
        // uploadData as in the new-file phase.
        currentRequest = (AbstractServerCommand)fileCmd.getConstructor(param).newInstance(args);
        
        while (iterator.hasNext ()) {

            if (cancelled) return ;  // Exit point 2 - user cancelled backup.
            currentCount++;

            if (PlatformFlags.periodicGc && (++this.gcCounter & 0x7f) == 0) {
                System.gc ();  // Ensure gc only once every 128 items.
            }

            FileEntry3 nextItem         = (FileEntry3)iterator.next ();
            String      tag              = nextItem.getOwner ();

            this.currentFileName = nextItem.getLogString ();
            String ownerName = nextItem.getOwnerName();
            String displayName = nextItem.getComment ();
            String extType  = nextItem.getExtType();
			String subType  = nextItem.getSubType();
			String hash  	= nextItem.getHash();
			String encoding  = nextItem.getEncoding();
			
			String status  = nextItem.getStatus();
			
			String version = nextItem.getVersion();

            eventSink.fireSetCurrentFilenameEvent (nextItem.getLogString());

            long   actualSize = nextItem.getModifiedTime ();
            long   versionNum = nextItem.getCount();
            try
            {
            // Here the backup-set delta flag alone starts the decision. The session-level block
            // delta flag is checked separately below and can switch everything off.
            boolean isFileDeltaEnabled = backupSource.isDeltaEnabled();
            boolean permitted = nextItem.isPermitted ();
            // Unlike the new-file test, this one is inclusive. With a minimum of 1,048,576, an
            // updated file of exactly 1,048,576 bytes qualifies, and zero-length files never do.
            boolean isMinDeltaSizeRight  = actualSize >= backupSource.getMinDeltaSize() && actualSize>0;
            // True means the delta count limit has been reached; -1 disables the limit. Example: a
            // limit of 10 and a getType value of 10 block the delta, but isUseChkFile stays true,
            // so the file gets a full upload with a new checksum.
            boolean isDeltaCountRight  = nextItem.getType() >= backupSource.getMaxDeltaCount() && backupSource.getMaxDeltaCount() != -1;
            boolean genDelta = isFileDeltaEnabled && !isDeltaCountRight && permitted && isMinDeltaSizeRight;
            // A file large enough on a delta-enabled set always gets a fresh checksum file, even
            // when a delta is ruled out by the count limit or by isPermitted.
            boolean isUseChkFile = isFileDeltaEnabled && isMinDeltaSizeRight;

            boolean isDefaultBlockDelta = jobContext.getSessionInfo().isBlockDeltaEnabled();
            
            // if deltaMode not set, set it to default
            if ("".equals(deltaMode)) deltaMode = backupSource.getDefaultDestinationName();
            // With session block delta off, both flags are cleared, so the file falls to the plain
            // uploadEntry path. The warning is logged for each such file.
            if (isUseChkFile&&!isDefaultBlockDelta)
            {
            	genDelta = false;
            	isUseChkFile = false;
            	String gmsg = resources.getString ("BS_DELTA_BLOCK_NOT_ENABLED");
            	eventSink.fireLogWarnEvent (gmsg);
				LogEvent logEvent = new LogEvent ();
				logEvent.message = gmsg;
				logEvent.detail = nextItem.getLogString ();
				logEvent.level = -1;
            	eventSink.fireLogBackupEvent (logEvent);
            	eventSink.fireLogServerWarnEvent(gmsg);
            }
            else
            {
	            // These two branches only log why no delta is made. The flags computed above
	            // already route the file to the checksum-only upload.
	            if (isFileDeltaEnabled && isMinDeltaSizeRight && isDeltaCountRight)
	            {
	            	Object[] inparam = new Object[2];
	            	inparam[0] = nextItem.getLogString ();
	            	inparam[1] = Integer.toString(backupSource.getMaxDeltaCount());
	            	String gmsg = resources.getMessage ("BS_DELTA_BLOCK_EXCEEDED_MAX_DELTA", inparam);
	            	eventSink.fireLogInfoEvent (gmsg);
					LogEvent logEvent = new LogEvent ();
					logEvent.message = gmsg;
					logEvent.detail = nextItem.getLogString ();
					logEvent.level = -1;
	            	eventSink.fireLogBackupEvent (logEvent);
	            	eventSink.fireLogServerInfoEvent(gmsg);
	            }
	            else if (isFileDeltaEnabled && isMinDeltaSizeRight && !permitted)
	            {
	            	Object[] inparam = {nextItem.getLogString()};
	            	String gmsg = resources.getMessage ("BS_DELTA_BLOCK_NO_CHECKSUM", inparam);
	            	eventSink.fireLogInfoEvent (gmsg);
					LogEvent logEvent = new LogEvent ();
					logEvent.message = gmsg;
					logEvent.detail = nextItem.getLogString ();
					logEvent.level = -1;
	            	eventSink.fireLogBackupEvent (logEvent);
	            	eventSink.fireLogServerInfoEvent(gmsg);
	            }
            }
            if (genDelta)
            {
            	File chkFile = backupSource.getChecksumTempFile ();

            	// Mode "F" skips the server checksum entirely and goes to the else branch further
            	// down, which does a full upload that writes a fresh checksum file.
            	if (!"F".equals (deltaMode))
            	{
            		String errorMsg = "";
        			File deltaFile = backupSource.getDeltaTempFile();
        			String chkValue = "";
        			checksumGenerator = new ChecksumGenerator();
                	checksumGenerator.addListener(checksumCallback);
            		try
            		{
            			InputStream input = null;
            			try
            			{
            				// If getChecksumValue throws, openChecksumStream is never called and
            				// input stays null. errorMsg then carries the reason, and the file
            				// takes the full-upload fallback.
            				chkValue = getChecksumValue(nextItem.getLogString(), nextItem.getDisplayName(), deltaMode);
            				input = openChecksumStream(nextItem.getLogString(), nextItem.getDisplayName(), deltaMode);
            			}
            			catch (Exception e)
            			{
            				e.printStackTrace();
            				errorMsg = resources.getMessage("BS_DELTA_BLOCK_NO_CHECKSUM", nextItem.getLogString());
            			}
            			// openChecksumStream either returns a stream or throws, so a null input
            			// here always comes with a non-empty errorMsg.
            			if(input!=null)
            			{
            				String dMode = "";
            				if ("D".equals (deltaMode)) dMode = resources.getString ("DELTA_DIFFERENTIAL");
            				else dMode = resources.getString ("DELTA_INCREMENTAL");
            				String gmsg = resources.getMessage("DELTA_GEN_DELTA_FILE",dMode,chkValue);
            				eventSink.fireLogInfoEvent (gmsg);
            				LogEvent logEvent = new LogEvent ();
            				logEvent.message = gmsg;
            				logEvent.detail = nextItem.getLogString ();
            				logEvent.level = -1;
            				eventSink.fireLogBackupEvent (logEvent);
            				eventSink.fireLogServerInfoEvent(gmsg);
            				try
            				{
            					File parentFile = chkFile.getParentFile();
            					try
            					{
            						if (!parentFile.exists()){FileUtil.makeDirectoriesRecursive(parentFile, true);}
            					}
            					catch(Exception e)
            					{
            						eventSink.fireLogErrorEvent (resources.getMessage("DELTA_CHK_ERROR", e.getMessage()));
            						// This rethrow ends only this file: the handler at the end of
            						// the loop logs it, the phase goes on and currentRequest is still
            						// enqueued. The finally below still deletes the temp files.
            						throw e;
            					}
            					// The block size comes from the entry's getFlags value, not from
            					// the backup set's checksum block size that uploadData uses on the
            					// full-upload path.
            					int blockSize = nextItem.getFlags();
            					// Streams close innermost first: the source, then chkOut, then the
            					// server checksum input in the outer finally block, whether
            					// generation succeeds or throws.
            					DataOutputStream chkOut = new DataOutputStream(new FileOutputStream(chkFile));
            					try
            					{
            						DeltaOutputStream output = new DeltaOutputStream (blockSize, chkOut);
            						InputStream source = backupSource.openSourceStream (tag);
            						try
            						{
            							new DeltaGenerator(output, checksumGenerator, tag, actualSize, nextItem.getLogString(), deltaFile, input, source).generate();
            						}
            						finally
            						{
            							source.close ();
            						}
            					}
            					finally
            					{
            						chkOut.close ();
            					}
            				}
            				catch(DeltaException e)
            				{
            					// A stop cancels the checksum generator, and this return then ends
            					// the updated-files phase. Otherwise the file goes to the
            					// full-upload fallback below with this message as the logged reason.
            					if (cancelled) return;
            					errorMsg = resources.getMessage("DELTA_CHK_ERROR", e.getMessage());
            				}
            				catch(CorruptDeltaException e)
            				{
            					errorMsg = resources.getMessage("DS_DELTA_CORRUPT",nextItem.getLogString());
            				}
            				finally
            				{
            					input.close();
            				}

            			}

            			// Other exceptions from delta generation skip this decision and go
            			// straight to the per-file handler, with the finally block below still
            			// deleting the temp files.
            			boolean uploadDelta = false;
            			long deltaFileSize = 0;
            			long deltaPercent = 0;	
            			if ("".equals(errorMsg))
            			{

            				deltaFileSize = deltaFile.length();
            				// actualSize is greater than zero on this path, because the
            				// minimum-size test requires it. Integer division truncates: 3,000,000
            				// × 100 / 10,000,000 gives 30, and 1,234,567 × 100 / 10,000,000 gives
            				// 12.
            				deltaPercent = (deltaFileSize * 100) / actualSize;
            				Object[] gparam = new Object[3];
            				gparam[0] = SizeFormatter.format(deltaFileSize);
            				gparam[1] = SizeFormatter.format(actualSize);

            				gparam[2] = Long.toString(deltaPercent);
            				String gmsg = resources.getMessage("DB_DELTA_GENERATE_SUMMARY", gparam);
            				eventSink.fireLogInfoEvent (gmsg);
            				LogEvent logEvent = new LogEvent ();
            				logEvent.message = gmsg;
            				logEvent.detail = tag;
            				logEvent.level = -1;
            				eventSink.fireLogBackupEvent (logEvent);
            				eventSink.fireLogServerInfoEvent(gmsg);
            				// The ratio is inclusive. With a maximum of 30, a 30% delta is
            				// uploaded as a delta and a 31% delta falls back to a full upload.
            				if (deltaPercent <= backupSource.getMaxDeltaRatio()) uploadDelta = true;
            			}
            			if (uploadDelta)
            			{
            				try
            				{
            					// The full size counted for this file is swapped for the delta and
            					// checksum sizes. Example: a 10,000,000-byte file with a
            					// 3,000,000-byte delta and a 40,000-byte checksum lowers
            					// totalBytes by 6,960,000.
            					totalBytes -= nextItem.getModifiedTime();
            					totalBytes += deltaFile.length();
            					totalBytes += chkFile.length();
            					eventSink.fireSetTotalSizeEvent(new Long(totalBytes));
            					// The delta mode travels as the file type. For "D" or "I",
            					// uploadData reads the delta file's real length rather than the
            					// passed size.
            					uploadDelta (fileCmd, deltaFile.getPath(), nextItem.getLogString(), deltaFile.length(),
            							nextItem.getSize(), 
            							deltaMode, 
            							extType,
            							subType,
            							hash,
            							encoding,
            							status, 
            							version, 
            							chkValue,
            							displayName,
            							ownerName,
            							versionNum,
            							currentCount, totalCount);
            					// "DeltaChk" makes uploadChecksum tag this checksum as type "CD"
            					// rather than "C".
            					uploadChecksum (fileCmd, chkFile.getPath(), nextItem.getLogString(), chkFile.length(), chkFile.lastModified(), "DeltaChk", currentCount, totalCount);
            				}
            				finally
            				{
            					chkFile.delete();
            				}
            			}
            			else
            			{

            				// An empty errorMsg at this point means the delta was built and
            				// rejected only because of the ratio, so the ratio message is logged
            				// instead.
            				String gmsg = errorMsg;
            				if ("".equals(errorMsg))
            				{
            					Object[] gparam = new Object[3];
            					gparam[0] = nextItem.getLogString();
            					gparam[1] = Integer.toString(backupSource.getMaxDeltaRatio());
            					gparam[2] = Long.toString(deltaPercent);
            					gmsg = resources.getMessage("DB_OVER_DELTA_RATIO", gparam);
            				}
            				eventSink.fireLogInfoEvent (gmsg);
            				LogEvent logEvent = new LogEvent ();
            				logEvent.message = gmsg;
            				logEvent.detail = nextItem.getLogString ();
            				logEvent.level = -1;
            				eventSink.fireLogBackupEvent (logEvent);
            				eventSink.fireLogServerInfoEvent(gmsg);
            				try
            				{
            					// isUseChkFile is true here because genDelta implies it.
            					// uploadData reopens chkFile with a FileOutputStream, which
            					// truncates whatever DeltaGenerator wrote and replaces it with a
            					// fresh checksum.
            					totalBytes += chkFile.length();
            					eventSink.fireSetTotalSizeEvent(new Long(totalBytes));
            					uploadFileEntry (fileCmd, tag, nextItem.getLogString(), "BS_UPDATED_FILE_PROCESS", isUseChkFile, chkFile, "F",
                    					actualSize,
                    					nextItem.getSize(), 
                    					extType,
                    					subType,
                    					hash,
                    					encoding,
                    					status, 
                    					version, 
            							"", 
                                        displayName,
            							ownerName,
            							versionNum,
            							currentCount, totalCount);
            					uploadChecksum (fileCmd, chkFile.getPath (), nextItem.getLogString (), chkFile.length (), chkFile.lastModified(), "", currentCount, totalCount);

            				}
            				catch(Exception e)
            				{
            					// Failures in the fallback are logged as warnings here and then passed
            					// on to the per-file error handler below. The log event from the
            					// fallback message is reused for this.
            					eventSink.fireLogWarnEvent (e.getMessage());
            					logEvent.message =  e.getMessage();
            					logEvent.detail = "";
            					logEvent.level = -1;
            					eventSink.fireLogBackupEvent (logEvent);
            					throw e;
            				}
            			}
            		}
            		finally
            		{
            			deltaFile.delete();
            			chkFile.delete();
            			checksumGenerator.removeListener(checksumCallback);
            		}
            	}
            	else
            	{
            		try
            		{
            			totalBytes += chkFile.length();
            			eventSink.fireSetTotalSizeEvent(new Long(totalBytes));
            			// Same full upload as the fallback, but with no server checksum fetched
            			// and no delta built.
            			uploadFileEntry (fileCmd, tag, nextItem.getLogString(), "BS_UPDATED_FILE_PROCESS", isUseChkFile, chkFile, "F",
                    			actualSize,
            					nextItem.getSize(), 
            					extType,
            					subType,
            					hash,
            					encoding,
            					status, 
            					version, 
            					"", 
                                displayName,
            					ownerName,
            					versionNum,
            					currentCount, totalCount);
            			uploadChecksum (fileCmd, chkFile.getPath(), nextItem.getLogString(), chkFile.length(), chkFile.lastModified(), "", currentCount, totalCount);
            		}
            		finally
            		{
            			chkFile.delete();
            		}
            	}

            }
            else if (isUseChkFile)
            {
            	File chkFile = backupSource.getChecksumTempFile();
            	try
            	{
            		totalBytes += chkFile.length();
            		eventSink.fireSetTotalSizeEvent(new Long(totalBytes));
            		uploadFileEntry (fileCmd, tag, nextItem.getLogString(), "BS_UPDATED_FILE_PROCESS", isUseChkFile, chkFile, "F",
                			actualSize,
            				nextItem.getSize(),
            				extType,
            				subType,
            				hash,
            				encoding,
            				status, 
            				version,
            				"", 
            				displayName,
            				ownerName, 
            				versionNum,
            				currentCount, totalCount);
            		uploadChecksum (fileCmd, chkFile.getPath(), nextItem.getLogString(), chkFile.length(), chkFile.lastModified(), "", currentCount, totalCount);
            	}
            	finally
            	{
            		chkFile.delete();
            	}
            }
            else
            {
                            // Used when the file is too small, the set has delta off, or the
                            // session's block delta was off above. No checksum file is produced.
                            uploadEntry (fileCmd, tag, nextItem.getLogString(), "BS_UPDATED_FILE_PROCESS", "F",
                                 actualSize,
                                 nextItem.getSize(),
                                 extType,
                                 subType,
                                 hash,
                                 encoding,
                                 status,
                                 version,
                                 "",
                                 nextItem.getComment(),
                                 ownerName,
                                 versionNum,
                                         currentCount, totalCount);
            }

            if (!(cancelled)) this.deleteTempFile(tag);
            }
            catch (Exception e)
            {
                
                	String info =  resources.getMessage ("BS_PROCESS_UPDATED_FILE_ERROR", nextItem.getLogString(), e.getMessage());
                	eventSink.fireLogErrorEvent (info);
                	LogEvent logEvent = new LogEvent ();
           			logEvent.message = info;
           			logEvent.detail = "";
           			logEvent.level = -1;
           			eventSink.fireLogBackupEvent (logEvent);
            }
            completedCount++;
			DialogProgressEvent dialogEvt = new DialogProgressEvent();
    		dialogEvt.uploadedBytes = uploadedBytes;
    		dialogEvt.dialogProgress = dialogProgress;
            eventSink.fireSetBackupDialogEvent(dialogEvt);
        }

        if (!currentRequest.isEmpty()) {
            requestWriter.enqueue (currentRequest);
        }
    }

    protected void processDeletedFiles()
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
        {
            // The BackupRequest instance supplies only the command class for the deleted-entry
            // batches.
            this.processDeletedEntries(new BackupRequest("", "", "", "", 0, jobContext).getClass());
        }

        /**
         * Deleted entries carry no data. Each becomes one small FieldLengthParamList in a local
         * request that holds at most 25 entries or maxBatchSize bytes, whichever limit is hit
         * first. Requests go to requestWriter as they fill.
         */
        protected final void processDeletedEntries(Class fileCmdClass)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
        {

            if (cancelled) {
                return ;  // Exit point 4 - user cancelled backup.
            }

            // Extract all deleted files.
            Iterator iterator = fileList.getDeletedFiles ();

            if (!iterator.hasNext ()) {
                return ;  // Exit point 4a.
            }

            int nrOfEntryPerRequest = 25;

            // Class.forName("java.lang.String") yields String.class. The exact-match constructor
            // rule from the file phases still applies.
            Class[] param = new Class[] { 	
                    Class.forName("java.lang.String"), 
                    Class.forName("java.lang.String"), 
                    Class.forName("java.lang.String"), 
                    Class.forName("java.lang.String"), 
                    int.class, 
                    jobContext.getClass()};

            Object[] arg = new Object[] {
                     hostName,
                     hostId,
                     sourcePath,
                     backupSetName,
                     new Integer (options.getOptionValue ()),
                     jobContext};

            Constructor cons = fileCmdClass.getConstructor(param);

            AbstractServerCommand commandCdp = (AbstractServerCommand) cons.newInstance(arg);

            int count = 0;
            long bufferSize = maxBatchSize - commandCdp.size();

            while (iterator.hasNext ())
            {
                // Exit point 5 - user cancelled backup.
                if (cancelled) {
                    return ;
                }

                currentCount++;

                if (PlatformFlags.periodicGc && (++gcCounter & 0x7f) == 0) {
                    System.gc ();  // Ensure gc only once every 128 items.
                }

                FileEntry3 nextItem = (FileEntry3)iterator.next ();
                // Here the log string identifies the entry, unlike the file phases, where the
                // owner value is the upload tag.
                String      tag              = nextItem.getLogString ();

                String fileType = "F"; // to be send to server for cdp
                eventSink.fireSetCurrentFilenameEvent (tag);

                // Only the log label and the type differ between these branches. Compressed
                // entries are sent as "T", every other entry as "F". The MAPI app type shows a
                // display path built from the tag and the entry's version.
                if (nextItem.isCompressed ())
                {
                    fileType = "T"; // to be send to server for cdp

                    String name = resources.getString (resources.getMessage ("BS_GENERAL_MSG_WITH_SYMBOL", resources.getString ("BS_DELETED_DIRECTORY_PROCESS")));
                    String msg = resources.getMessage ("BS_GENERAL_MSG", name, tag);
                    String processMsg = resources.getMessage("BS_COUNT", new Integer(currentCount), new Integer(totalCount), msg);
                    eventSink.fireLogInfoEvent (processMsg);
                    eventSink.fireDialogMessageEvent(new ItemInfo(name, tag, 100, 0L));
                    LogEvent logEvent = new LogEvent ();
                	logEvent.message = name;
            		logEvent.detail = tag;
            		logEvent.level = 100;
            		eventSink.fireLogBackupEvent (logEvent);
                }
                else if ("Microsoft Exchange Mail".equals(this.backupSource.getAppType())) // exchange
                {
                    String name = resources.getString (resources.getMessage ("BS_GENERAL_MSG_WITH_SYMBOL", resources.getString ("BS_DELETED_MAIL_PROCESS")));
                    String msg = resources.getMessage ("BS_GENERAL_MSG", name, tag);
                    String processMsg = resources.getMessage("BS_COUNT", new Integer(currentCount), new Integer(totalCount), msg);
                    eventSink.fireLogInfoEvent (processMsg);
                    eventSink.fireDialogMessageEvent(new ItemInfo(name, tag, 100, 0L));
                    LogEvent logEvent = new LogEvent ();
                	logEvent.message = name;
            		logEvent.detail = tag;
            		logEvent.level = 100;
            		eventSink.fireLogBackupEvent (logEvent);
                }
                else if ("Microsoft Exchange Mail (MAPI)".equals(this.backupSource.getAppType())) // mapi
                {
                    String name = resources.getString (resources.getMessage ("BS_GENERAL_MSG_WITH_SYMBOL", resources.getString ("BS_DELETED_MAIL_PROCESS")));
                    String msg = resources.getMessage ("BS_GENERAL_MSG", name, tag);
                    eventSink.fireDialogMessageEvent(new ItemInfo(name, tag, 100, 0L));
                    String processMsg = resources.getMessage("BS_COUNT", new Integer(currentCount), new Integer(totalCount), msg);
                    eventSink.fireLogInfoEvent (processMsg);
                    LogEvent logEvent = new LogEvent ();
                	logEvent.message = name;
                	logEvent.detail = MAPINodes.getDisplayPath(tag, nextItem.getVersion());
            		logEvent.level = 100;
            		eventSink.fireLogBackupEvent (logEvent);
                }
                else
                {
                    String name = resources.getMessage ("BS_GENERAL_MSG_WITH_SYMBOL", resources.getString ("BS_DELETED_FILE_PROCESS"));
                    String msg = resources.getMessage ("BS_GENERAL_MSG", name, tag);
                    eventSink.fireDialogMessageEvent(new ItemInfo(name, tag, 100, 0L));
                    String processMsg = resources.getMessage("BS_COUNT", new Integer(currentCount), new Integer(totalCount), msg);
                    eventSink.fireLogInfoEvent (processMsg);
                    LogEvent logEvent = new LogEvent ();
                	logEvent.message = name;
            		logEvent.detail = tag;
            		logEvent.level = 100;
            		eventSink.fireLogBackupEvent (logEvent);
                }

                eventSink.fireSetCurrentFileNoEvent (new Integer(currentCount));

                long bytesWritten = nextItem.getSize ();
                FieldLengthParamList rp  = new FieldLengthParamList(tag, backupSetName, bytesWritten, "400", fileType);

                // Each entry adds the same 1500 bytes that executeBackup reserved for it, so
                // progress ends level with the estimate.
                dialogProgress += (long) OVERHEAD_SIZE_PER_ENTRY;
                uploadedBytes += (long) OVERHEAD_SIZE_PER_ENTRY;
                eventSink.fireSetTotalUploadSizeEvent(new Long(uploadedBytes));
                DialogProgressEvent dialogEvt = new DialogProgressEvent();
               	dialogEvt.uploadedBytes = uploadedBytes;
                dialogEvt.dialogProgress = dialogProgress;
	            eventSink.fireSetBackupDialogEvent(dialogEvt);
                // count is reset at each flush, so the modulo test is true exactly when 25 entries
                // are already in. Example: entries 1–25 fill the first request; the 26th flushes
                // it and starts the second request.
                if (rp.size () > bufferSize || (count % nrOfEntryPerRequest == 0 && count != 0))
                {
                    requestWriter.enqueue (commandCdp);
                    commandCdp =(AbstractServerCommand) cons.newInstance(
                              hostName, 
                              hostId, 
                              sourcePath, 
                              backupSetName, 
                              new Integer (options.getOptionValue ()), 
                              jobContext);
                    count = 0;
                    bufferSize = maxBatchSize - commandCdp.size ();
                }

                // Added after any flush, so the entry that triggered the flush opens the new
                // request.
                commandCdp.addEntry (rp);
                bufferSize = bufferSize - (long) rp.size ();
                count = count + 1;
            }

            if (!commandCdp.isEmpty ()) {
                requestWriter.enqueue (commandCdp);
            }
        }

        protected void processMovedFiles()
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
        {
            // The FileOperation instance is used only for its class.
            processMovedEntries( new FileOperation("", "", "", "", 0, jobContext).getClass());
        }

        protected final void processMovedEntries(Class fileCmdClass)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
        {
            // Moves are batched 10 per request under the same byte budget, with the same
            // flush-then-add order as deletions.
            int nrOfEntryPerRequest = 10;

            if (cancelled) {
                return ;  // Exit point 6 - user cancelled backup.
            }

            // Extract all moved files.
            Iterator iterator = fileList.getMovedFiles ();

            if (!iterator.hasNext ()) {
                return ;  // Exit point 6a.
            }

            Constructor cons = fileCmdClass.getConstructor(new Class[] { 
            	    Class.forName("java.lang.String"), 
            	    Class.forName("java.lang.String"), 
            	    Class.forName("java.lang.String"), 
            	    Class.forName("java.lang.String"), 
            	    int.class, 
            	    jobContext.getClass()});
            AbstractServerCommand commandCdp = (AbstractServerCommand)cons.newInstance (new Object[] {
                                                                                                                     hostName,
                                                                                                                     hostId,
                                                                                                                     sourcePath,
                                                                                                                     backupSetName,
                                                                                                                     new Integer (options.getOptionValue ()),
                                                                                                                     jobContext});
            int  count = 0;
            long bufferSize = maxBatchSize - commandCdp.size ();

            while (iterator.hasNext ()) {

                if (cancelled) {
                    return ;  // Exit point 7 - user cancelled backup.
                }

                currentCount++;

                if (PlatformFlags.periodicGc && (++gcCounter & 0x7f) == 0) {
                    System.gc ();  // Ensure gc only once every 128 items.
                }

                FileEntry3 nextItem = (FileEntry3)iterator.next ();
                // from is the entry's log string and to is its getLastModified value. Both appear
                // in the log as "from -> to", and to becomes the current filename.
                String      from                    = nextItem.getLogString ();
                String      to                      = nextItem.getLastModified ();
                String      inodeType               = nextItem.getComment ();
            	String owner = nextItem.getOwnerName();
            	long    count_num =  nextItem.getCount();
                String name = resources.getMessage ("BS_GENERAL_MSG_WITH_SYMBOL", resources.getString ("BS_MOVED_FILE_PROCESS"));
                String msg = resources.getMessage ("BS_GENERAL_MSG", name, (from + " -> " + to));
                eventSink.fireDialogMessageEvent(new ItemInfo(name, from + " -> " + to, 100, 0L));
                String processMsg = resources.getMessage("BS_COUNT", new Integer(currentCount), new Integer(totalCount), msg);
                eventSink.fireLogInfoEvent (processMsg);
                LogEvent logEvent = new LogEvent ();
            	logEvent.message = name;
        		logEvent.detail = from + " -> " + to;
        		logEvent.level = 100;
        		eventSink.fireLogBackupEvent (logEvent);
                eventSink.fireSetCurrentFileNoEvent (new Integer(currentCount));

                eventSink.fireSetCurrentFilenameEvent (to);

				long bytesWritten = nextItem.getSize ();
				// The entry carries both paths, the inode type taken from getComment, the owner
				// and the getCount value.
				FieldLengthParamList rp  = new FieldLengthParamList(backupSetName, from, to, bytesWritten, "400", inodeType, owner, count_num);  

	            dialogProgress += (long) OVERHEAD_SIZE_PER_ENTRY;
	            uploadedBytes += (long) OVERHEAD_SIZE_PER_ENTRY;
	            
	            eventSink.fireSetTotalUploadSizeEvent(new Long(uploadedBytes));
	            DialogProgressEvent dialogEvt = new DialogProgressEvent();
                dialogEvt.uploadedBytes = uploadedBytes;
                dialogEvt.dialogProgress = dialogProgress;
	            eventSink.fireSetBackupDialogEvent(dialogEvt);
	            
	            
				if (rp.size () > bufferSize || (count % nrOfEntryPerRequest == 0 && count != 0)) {
                    requestWriter.enqueue (commandCdp);
                    commandCdp = (AbstractServerCommand) cons.newInstance (new Object[] {
                                                                                          hostName,
                                                                                          hostId,
                                                                                          sourcePath,
                                                                                          backupSetName,
                                                                                          new Integer (options.getOptionValue ()),
                                                                                          jobContext});
                    count = 0;
                    bufferSize = maxBatchSize - commandCdp.size ();
                }

                commandCdp.addEntry (rp);
                bufferSize = bufferSize - (long) rp.size ();
                count = count + 1;
            }

            if (!commandCdp.isEmpty ()) {
                requestWriter.enqueue (commandCdp);
            }
        }

    protected void processPermissions()
        throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
    {
        // processPermissionEntries has an empty body in this class, so this phase sends nothing
        // unless a subclass overrides it.
        this.processPermissionEntries(new AbstractFileCommand("", "", "", "", 0, jobContext).getClass());
    }

    protected void processPermissionEntries(Class cmdClass)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
    {

    }


    /**
     * The local flags land in uploadData's isChecksum (false) and isCheckSumWithoutEncrypt (true)
     * slots, so the checksum file is read through ChecksumInputStream2 with the fixed overhead
     * string. The size is also passed as the count, and the two branches differ only in the type.
     */
    private final void uploadChecksum (Class cmdClass, String tag, String orgFileName, long size, long lastModified, String mode, int count, int total)
    throws NoSuchPaddingException, BackupSettingException, IOException, IllegalAccessException,InstantiationException, InterruptedException, NoSuchMethodException,InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException
    {
    	String checksum = "";
    	String chkfileType = "0";
    	boolean isRecoverFile = false;
    	boolean isChecksum    = true;
    	long    versionNum = 1;

    	if ("DeltaChk".equals(mode))
    	{
    		chkfileType = "CD"; // delta checksum file
    		uploadData(cmdClass, tag, orgFileName, "BS_CHECKSUM_FILE_PROCESS", false, null, chkfileType, isRecoverFile, isChecksum, size, lastModified, "", "", "", "", "", "", "", checksum,"", size, count,total);
    	}
    	else
    	{
	    	chkfileType = "C"; // plain checksum file
	        uploadData(cmdClass, tag, orgFileName, "BS_CHECKSUM_FILE_PROCESS", false, null, chkfileType, isRecoverFile, isChecksum, size, lastModified, "", "", "", "", "", "", "", checksum,"", size, count,total);
    	}
   	}

    /**
     * The mode argument becomes uploadData's file type. Its checksum argument is the server
     * checksum value fetched in processUpdatedEntries.
     */
    private final void uploadDelta (Class cmdClass, String tag, String orgFileName, long size, long lastModified, String mode, String extType, String subType, String hash, String encoding, String status, String version, String checksum, String displayName, String ownerName, long count, int currentCount, int totalCount)
    throws NoSuchPaddingException, BackupSettingException, IOException, IllegalAccessException,InstantiationException, InterruptedException, NoSuchMethodException,InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException
    {
        boolean isRecoverFile = false;
        boolean isChecksum    = false;

        // the delta mode is sent as the file type
        uploadData(cmdClass, tag, orgFileName, "BS_DELTA_FILE_PROCESS", false, null, mode, isRecoverFile, isChecksum, size, lastModified, extType, subType, hash, encoding, status, version, checksum, displayName,ownerName, count, currentCount, totalCount);
    }

    /**
     * Plain upload without a checksum file. A "T" type ends in uploadData's header-only path.
     */
    private final void uploadEntry (Class cmdClass, String tag, String orgFileName, String key, String fileType, long size, long lastModified, String extType, String subType, String hash, String encoding, String status, String version,  String checksum, String displayName, String ownerName, long count, int currentCount, int totalCount)
    throws NoSuchPaddingException, BackupSettingException, IOException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException
        {
        boolean isRecoverFile = false;
        boolean isChecksum    = false;
        uploadData(cmdClass, tag, orgFileName, key, false, null, fileType, isRecoverFile, isChecksum, size, lastModified, extType, subType, hash, encoding, status, version, checksum, displayName,ownerName, count, currentCount, totalCount); // No checksum.
    }

    /**
     * When genDelta is true, uploadData writes chkFile while reading the source, which is why the
     * callers upload and delete that file only after this returns.
     */
    private final void uploadFileEntry (Class cmdClass, String tag, String orgFileName, String key, boolean genDelta, File chkFile, String fileType, long size, long lastModified, String extType, String subType, String hash, String encoding, String status, String version, String checksum, String displayName, String ownerName, long count, int currentCount, int totalCount)
    throws NoSuchPaddingException, BackupSettingException, IOException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException
        {
        boolean isChecksum    = false;
        uploadData(cmdClass, tag, orgFileName, key, genDelta, chkFile, fileType, false, isChecksum, size, lastModified, extType, subType, hash, encoding, status, version, checksum, displayName, ownerName, count, currentCount, totalCount);
    }

    /**
     * <br>Uploads the data of an entry, splitting it over new requests whenever the current one is full.
     *
     * @param cmdClass File Command Class
     */
    private final void uploadData(Class cmdClass, String tag, String orgFileName, String key, boolean genDelta, File chkFile, String fileType, boolean isChecksum, boolean isCheckSumWithoutEncrypt, long size, long lastModified, String extType, String subType, String hash, String encoding, String status, String version,  String checksum, String displayName, String ownerName, long count, int currentCount, int totalCount)
    throws NoSuchPaddingException, BackupSettingException, IOException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException
    {
    	// A cancel before the start adds nothing to the request and opens no stream.
    	if (cancelled) return ;
        long   bytesWritten = 0;
        long   blockNum  = 1;
        // Room left in the shared currentRequest. It may be negative if earlier entries overfilled
        // it, in which case the first block forces a flush.
        long   bufferSize     = maxBatchSize - currentRequest.size ();

        // delta files are read by their real length
        long readReq   = (!"D".equals (fileType) && !"I".equals (fileType)) ? size : new File(tag).length ();

        // Read buffer of 8192 bytes. The loop below tops it up across partial reads before
        // treating it as one chunk.
        byte        transfer[] = new byte [8*1024];
        Constructor cons = cmdClass.getConstructor(new Class[] { 	
        	    String.class, 
        	    String.class, 
        	    String.class, 
        	    String.class, 
        	    int.class, 
        	    jobContext.getClass()});

        ChunkSource sourceRead = null;
        DataOutputStream out = null;
        try
        {
            // Stays -1 unless the delta branch computes a block count for the checksum stream.
            int blockCount = -1;
	        // A "T" entry carries no data. A header with zero sizes is added, after flushing
	        // currentRequest if it would not fit. The return leaves no stream open.
	        if ("T".equals(fileType))
	        {
	            FieldLengthParamList rp  = new FieldLengthParamList(orgFileName, backupSetName, 0L, "0", "400", blockNum, 0L, fileType, -1, checksum, extType, subType, hash, encoding, status, version, displayName, ownerName, 0L);
	
	            String  name = resources.getMessage ("BS_GENERAL_MSG_WITH_SYMBOL", resources.getString (key));
	            String msg = resources.getMessage ("BS_GENERAL_MSG", name, orgFileName);
	            String processMsg = resources.getMessage("BS_COUNT", new Integer(currentCount), new Integer(totalCount), msg);
	            eventSink.fireLogInfoEvent (processMsg);
	            LogEvent logEvent = new LogEvent ();
	        	logEvent.message = name;
	    		logEvent.detail = orgFileName;
	    		logEvent.level = 100;
	    		eventSink.fireLogBackupEvent (logEvent);
	    		eventSink.fireSetCurrentFileNoEvent (new Integer(currentCount));
	            if (rp.size () > bufferSize) {
	                requestWriter.enqueue (currentRequest);
	                currentRequest = (AbstractServerCommand) cons.newInstance (new Object[] {
	                                                                          hostName,
	                                                                          hostId,
	                                                                          sourcePath,
	                                                                          backupSetName,
	                                                                          new Integer (options.getOptionValue ()),
	                                                                          jobContext});
	                bufferSize = maxBatchSize - currentRequest.size ();
	            }
	    
	            currentRequest.addEntry (rp);
	            bufferSize = bufferSize - rp.size ();
	            
	            return;
	        }
	
	        // Stream choice: ChecksumInputStream, ChecksumInputStream2 for uploadChecksum, a delta
	        // stream that also writes checksums to chkFile, or the backup set's normal stream.
	        if (isChecksum)
	        {
	            sourceRead = new ChecksumInputStream (tag, size, jobContext.getCryptoSettings());
	        }
	        else if (isCheckSumWithoutEncrypt)
	        {
	            sourceRead = new ChecksumInputStream2(tag, size, jobContext.getCryptoSettings());
	        }
	        else if (genDelta)
	        {
	            int blockSize  = backupSource.getChecksumBlockSize();
	            // The count comes from the set's checksum block size applied to the size argument,
	            // and is passed to openDeltaStream and recorded in every block header.
	            blockCount = new DeltaOutputStream (blockSize).calculateBlockCount(size);
	            File parentFile = chkFile.getParentFile();
	            if (parentFile!=null&&!parentFile.exists())
	            {
	            	try
		            {
	            		FileUtil.makeDirectoriesRecursive(parentFile, true);
		            }
	            	catch(Exception e)
	            	{
	            		eventSink.fireLogErrorEvent (resources.getMessage("DELTA_CHK_ERROR", e.getMessage()));
	            		throw new IOException (resources.getMessage("DELTA_CHK_ERROR", e.getMessage()));
	            	}
	            }
	            // Opening the FileOutputStream truncates any existing chkFile. The finally block
	            // closes it after the source stream.
	            out = new DataOutputStream (new FileOutputStream(chkFile));
	            sourceRead = backupSource.openDeltaStream (tag, size, out, blockCount);
	
	        }
	        else
	        {
	            // normal file read mode
	            sourceRead = backupSource.openStream(tag, size);
	        }
	        if (sourceRead == null) throw new IOException ("Cannot get InputStream");
	
	        String overheadSize;
	        if (isChecksum)
	        {
	            overheadSize = "0";
	        }
	        else if (isCheckSumWithoutEncrypt)
	        {
	            overheadSize = "8193";
	        }
	        else
	        {
	            overheadSize = backupSource.getCipherSettings().getBlockSize();
	        }
	        // Block numbers start at 1. Each overflow below starts the next block under the same
	        // file name, lastModified and totals.
	        FieldLengthParamList rp  = new FieldLengthParamList(orgFileName, backupSetName, lastModified, overheadSize, "400", blockNum, readReq, fileType, blockCount, checksum, extType, subType, hash, encoding, status, version, displayName, ownerName, count);
	
	        // Re-read because, for types other than "T", earlier entries may have changed
	        // currentRequest since the first computation.
	        bufferSize = maxBatchSize - currentRequest.size ();  // Get buffer size again, since may have changed by now.
	        int  startOffsetRead = 0;
	        int  lengthReadRest = 8192;
	        int  size2 = 0;
	        long time2 = System.currentTimeMillis();
	        
	        // Each pass handles one read. Partial reads are collected until the 8192-byte buffer
	        // is full, and each full chunk then either joins the current block or closes it.
	        while ((size2 = sourceRead.read (transfer,startOffsetRead,lengthReadRest)) != -1) {
	
	            if (cancelled) {
	            	// The partial block is dropped without being added. Progress still counts this
	            	// read and the stream position, and the finally block closes the streams.
	            	dialogProgress += (long)size2;
	            	uploadedBytes += sourceRead.getPosition();
	            	return ;      // Exit point 8 - user cancelled backup.
	            }
	
	            // A zero-length read changes nothing and leaves the buffer offsets as they were.
	            if (size2 == 0) {
	                continue;
	            }
	
	            // Collects garbage when the block number is a multiple of 128, which ties the
	            // frequency to flushes rather than reads.
	            if (PlatformFlags.periodicGc && (blockNum & 0x7fL) == 0L) {
	                System.gc ();
	            }

	            // Example with 20,000 bytes of room: the first 8192-byte chunk fits (11,808 left),
	            // the second fits (3,616 left), and the third takes the overflow branch.
	            if ((startOffsetRead + size2) < bufferSize) {
	                // A short read is kept in the buffer, and the next read fills the rest, so
	                // only full chunks are appended on this branch.
	                if (size2 < lengthReadRest) {
	                    startOffsetRead += size2;
	                    lengthReadRest = lengthReadRest-size2;
	                    continue;
	                }
	                rp.appendData (transfer, 0, startOffsetRead + size2);  // Cheap local copy.
	                rp.setCompressedSize (sourceRead.getBytesRead());
	                bufferSize -= (long)(startOffsetRead + size2);
	            }
	            else {
	
	                // Overflow: the current block is closed, progress and time remaining are
	                // reported, the request is enqueued, and a fresh request is started whose
	                // first entry is the next block holding this chunk.
	                float progress = sourceRead.getProgress();
	
	                dialogProgress += (long)size2;
	
					String fmsg = resources.getString (key);
	                int percent = (int)(progress * 100f);
	                Log.debug("RequestGenerator", "uploading " + orgFileName, new Integer(percent).toString());
	                String processMsg = resources.getMessage("BS_GENERAL_PROCESS_SMSG", fmsg, new Integer(percent), orgFileName);
	                eventSink.fireLogInfoEvent (resources.getMessage("BS_COUNT", new Integer(currentCount), new Integer(totalCount), processMsg));

	                LogEvent logEvent = new LogEvent ();
		        	logEvent.message = fmsg;
		    		logEvent.detail = orgFileName;
		    		logEvent.level = percent;
		    		eventSink.fireLogBackupEvent (logEvent);
	                eventSink.fireSetCurrentFileNoEvent (new Integer(currentCount));
	                
	                long timeElapsed = (System.currentTimeMillis() - time2) / 1000;
	                // Speeds are in bytes per second over whole elapsed seconds. Before the first
	                // full second the position itself stands in as the speed. Example: 10,000,000
	                // bytes after 5 s gives 2,000,000 B/s; with a read length of 30,000,000 the remaining
	                // time is 10 s.
	                long averageSpeed = timeElapsed>0?sourceRead.getPosition()/timeElapsed:sourceRead.getPosition();
	                long averageSpeedBitPerSec = timeElapsed>0?(sourceRead.getPosition() * 8) / timeElapsed : 0;
	                long currentBlockRemainSize = readReq - sourceRead.getPosition();
	                long timeRemaining = averageSpeed > 0 ? currentBlockRemainSize / averageSpeed : 0;
	                eventSink.fireDialogMessageEvent(new ItemInfo(fmsg, orgFileName, percent, timeRemaining));
	
	                DialogProgressEvent dialogEvt = new DialogProgressEvent();
	               	dialogEvt.uploadedBytes = uploadedBytes + sourceRead.getPosition();
	                dialogEvt.dialogProgress = dialogProgress;
	                eventSink.fireSetBackupDialogEvent(dialogEvt);
                    
	
	                // The block goes into the request before the enqueue, so the enqueued request
	                // ends with this file's block for this stretch of data.
	                currentRequest.addEntry (rp);
	                requestWriter.enqueue (currentRequest);
	
	                currentRequest = (AbstractServerCommand) cons.newInstance (new Object[] {
	                                                                                          hostName,
	                                                                                          hostId,
	                                                                                          sourcePath,
	                                                                                          backupSetName,
	                                                                                          new Integer (options.getOptionValue ()),
	                                                                                          jobContext});
	                blockNum   = blockNum + 1;
	                rp  = new FieldLengthParamList(orgFileName, backupSetName, lastModified, overheadSize, "400", blockNum, readReq, fileType, blockCount, checksum,extType, subType, hash,encoding, status, version, displayName, ownerName, count);
	                // The chunk that did not fit starts the new block. Here a partial read is
	                // taken as is, without being topped up first.
	                rp.appendData (transfer, 0, startOffsetRead  + size2);  // Cheap local copy again.
	                rp.setCompressedSize (sourceRead.getBytesRead());
	
	                // The new block's bytes are not yet in the new request, so the room is
	                // measured from the request's empty size.
	                bufferSize = maxBatchSize - currentRequest.size ();
	            }
	            // Reached only after a chunk was stored, so the next read starts at the front of
	            // the buffer again.
	            startOffsetRead = 0;
	            lengthReadRest  = 8192;
	        } // while
	
	        // After the last read, the final block is reported at the stream's own progress and
	        // completed.
	        int percent = (int)(sourceRead.getProgress() * 100f);
	        Log.debug("RequestGenerator", "uploading " + orgFileName, new Integer(percent).toString());
	
	        String fmsg = resources.getString (key);
	        String processMsg = resources.getMessage("BS_GENERAL_PROCESS_SMSG", fmsg, new Integer(percent), orgFileName);
	        eventSink.fireLogInfoEvent (resources.getMessage("BS_COUNT", new Integer(currentCount), new Integer(totalCount), processMsg));
	        long timeElapsed = (System.currentTimeMillis() - time2) / 1000;
	        
	        long averageSpeed = timeElapsed>0?sourceRead.getPosition()/timeElapsed:sourceRead.getPosition();
	        long averageSpeedBitPerSec = timeElapsed>0?(sourceRead.getPosition() * 8) / timeElapsed : 0;
	        long currentBlockRemainSize = readReq - sourceRead.getPosition();
	        long timeRemaining = averageSpeed > 0 ? currentBlockRemainSize / averageSpeed : 0;
	        eventSink.fireDialogMessageEvent(new ItemInfo(fmsg, orgFileName, percent, timeRemaining));
	        Log.debug("RequestGenerator", "uploading " + orgFileName, new Integer(percent).toString());
	        LogEvent logEvent = new LogEvent ();
        	logEvent.message = fmsg;
    		logEvent.detail = orgFileName;
    		logEvent.level = percent;
    		eventSink.fireLogBackupEvent (logEvent);
	        eventSink.fireSetCurrentFileNoEvent (new Integer(currentCount));
	        // Appends only bytes collected from short reads since the last stored chunk. When the
	        // stream ended right after a full chunk, startOffsetRead is 0 and nothing is added.
	        rp.appendData (transfer, 0, startOffsetRead);
	        rp.setCompressedSize (sourceRead.getBytesRead());
	        // The stream's checksum goes on the last block only.
	        rp.setChecksum (sourceRead.getChecksum());  // for checksum file
	
	        // The last block stays in currentRequest, not enqueued, so later files can share the
	        // request. The file phase enqueues it after its loop.
	        currentRequest.addEntry (rp);
	        DialogProgressEvent dialogEvt = new DialogProgressEvent();
           	dialogEvt.uploadedBytes = uploadedBytes + sourceRead.getPosition();
            dialogEvt.dialogProgress = dialogProgress;
            eventSink.fireSetBackupDialogEvent(dialogEvt);
	
	        // Adds the size argument, not the bytes read, so the running total follows the sizes
	        // the callers passed in.
	        uploadedBytes += size;
	        return;
        }
        finally
        {
        	// Both streams are closed on every exit, including cancel and exceptions. The delta
        	// stream's target is closed after the source stream.
        	if (sourceRead!=null)
        	{
        		sourceRead.close();
        	}
			if (out!=null)
			{
				out.close();
			}
        }
    }

    public final InputStream openChecksumStream (String file, String display, String deltaMode)
			throws IOException
	{
		// Asks for the "Current" checksum of the file in the given delta mode. Any failure,
		// including the gzip wrapper's, surfaces as one IOException with the DELTA_CHK_ERROR
		// message.
		CurrentChecksumRequest request = new CurrentChecksumRequest(hostName, hostId, sourcePath, "Current", file, 1, jobContext, deltaMode);
		try
		{
			return new TolerantGzipInputStream(request.getStream ());
		}
		catch(Exception e)
		{
			throw new IOException(resources.getMessage("DELTA_CHK_ERROR", e.getMessage()));
		}
	}
    
    protected final ObcConfig getJobContext()
    {
    	return this.jobContext;
    }
    
    /**
     * Checks backupSource's app type against seven fixed names and returns true when it equals any
     * of them.
     */
    protected final boolean isDatabaseSource(BackupSet b)
    {
    	if (!("Oracle Database Server".equals(backupSource.getAppType()))
                   	   	&&!("Lotus Domino".equals(backupSource.getAppType()))
                   	   	&&!("Lotus Notes".equals(backupSource.getAppType()))
                   	   	&&!("Microsoft Exchange Server".equals(backupSource.getAppType()))
                   	   	&&!("Microsoft SQL Server".equals(backupSource.getAppType()))
                   	   	&&!("MySQL".equals(backupSource.getAppType()))
                   	   	&&!("System State".equals(backupSource.getAppType())))
                    {
                   		return false;
                   	}
    	return true;
    }
    
    /**
     * tag is the entry's owner value in both callers. The file at that path is deleted only when
     * the set reports temp files and has a database app type, and the deletion is logged first.
     */
    protected final void deleteTempFile(String tag)
	{
     	 if (backupSource.hasTempFiles() && isDatabaseSource(backupSource)) {
		     String deleteTemp = resources.getString ("BS_DELETE_TEMP_FILE");
		     String msg = resources.getMessage ("BS_GENERAL_MSG", deleteTemp, tag);
		     String processMsg = resources.getMessage("BS_COUNT", new Integer(currentCount), new Integer(totalCount), msg);
	         eventSink.fireLogInfoEvent (processMsg);
	         LogEvent logEvent = new LogEvent ();
	     	  logEvent.message = deleteTemp;
	     	  logEvent.detail = tag;
	     	  logEvent.level = -1;
	     	  eventSink.fireLogBackupEvent (logEvent);
	     	  FileUtil.delete(new File(tag));
		  }
	}

    public final void setFileList (BackupSetChangeGenerator updateFileList)
    {
        // Each phase fetches its iterator from fileList when it starts, so a replacement set here
        // affects only phases that have not yet begun.
        fileList = updateFileList;
    }
    
    public final String getChecksumValue (String file, String display, String deltaMode)
    	throws IOException
    {
		// Fetches the checksum value for the file in the given delta mode. The response stream is
		// closed after parsing, and any failure is rethrown as an IOException with the
		// DELTA_CHK_ERROR message.
		ChecksumValueRequest request = new ChecksumValueRequest(hostName, hostId, sourcePath, "Current", file, 1, jobContext, deltaMode);
		try
		{
			InputStream input = request.getStream ();
			try
			{
				return parseChecksumTag (input);
			}
			finally
			{
				input.close ();
			}
		}
		catch(Exception e)
		{
			throw new IOException(resources.getMessage("DELTA_CHK_ERROR", e.getMessage()));
		}
	}
    
	private final String parseChecksumTag (InputStream input)
	throws GeneralBackupException, IOException
	{
		new XmlDecoderHelper ();
		
		// Only the first child of the parsed document is read. It must be an entry tagged "F", and
		// its "J" value is returned as the checksum string.
		ChecksumEntry content = (ChecksumEntry)((XmlDecoderHelper.parse(input)).getChildren()).nextElement();
		String tag = content.getTag();
		if (!"F".equals(tag))
			throw new IOException ("[ChecksumInfo.add] Tag='" + tag +
		  						          "' encountered.");
		
		return content.getValue("J");
	}

    protected final void processUpdatedResources ()
    throws IllegalAccessException, InstantiationException,
			InterruptedException, NoSuchMethodException,
			InvocationTargetException
    {
    	// The PermissionUpdateFile instance exists only for its class, which needs a
    	// seven-argument constructor with an extra String before the config.
    	processUpdatedResourcesEntries(new PermissionUpdateFile("", "", "", "", 0, "", jobContext).getClass());
    }
    
    protected final void processUpdatedResourcesEntries(Class fileCmdClass)
    throws IllegalAccessException, InstantiationException,
			InterruptedException, NoSuchMethodException,
			InvocationTargetException
    {

        if (cancelled) {
            return ;  // Exit point 11 - user cancelled backup.
        }

        // Extract all files with updated permissions.
        Iterator iterator = fileList.getPermissionFiles();

        if (!iterator.hasNext ()) {
            return ;  // Exit point 11a.
        }

        // Permission or resource updates are batched 5 per request under the byte budget, with the
        // same flush-then-add order as deletions.
        int nrOfEntryPerRequest = 5;
        Constructor cons = fileCmdClass.getConstructor(new Class[] { 
	    	    String.class, 
	    	    String.class, 
	    	    String.class, 
	    	    String.class, 
	    	    int.class, 
	    	    String.class, 
	    	    jobContext.getClass()});
        AbstractServerCommand commandCdp = (AbstractServerCommand)cons.newInstance (new Object[] {
                                                                            hostName,
                                                                            hostId,
                                                                            sourcePath,
                                                                            backupSetName,
                                                                            new Integer (options.getOptionValue ()),
                                                                            "",
									    jobContext});

        int  count = 0;
        long bufferSize = maxBatchSize - commandCdp.size ();

        while (iterator.hasNext ()) {

            if (cancelled) {
                return ;  // Exit point 12 - user cancelled backup.
            }

            if (PlatformFlags.periodicGc && (++gcCounter & 0x7f) == 0) {
                System.gc ();  // Ensure gc only once every 128 items.
            }

            currentCount++;

            FileEntry3 f = (FileEntry3) iterator.next ();
            // getComment supplies the path and getSize the permission value. isCompressed picks
            // "T" over "F" as the type.
            String         filePath         = f.getComment ();
            long           permValue        =  f.getSize ();
            String      fileType = (f.isCompressed ()) ? "T" : "F";
            String owner = f.getOwnerName();     
            long    count_num =  f.getCount();

            String orgFileName = f.getLogString ();
            String name = resources.getString (resources.getMessage ("BS_GENERAL_MSG_WITH_SYMBOL", resources.getString ("BS_UPDATED_PERMISSION_PROCESS")));
            // On Mac, the log label names updated resources rather than permissions. The entry
            // sent is the same either way.
            if (PlatformFlags.isMac) {
                name = resources.getString (resources.getMessage ("BS_GENERAL_MSG_WITH_SYMBOL", resources.getString ("BS_UPDATED_RESOURCE_PROCESS")));
            }
            String msg = resources.getMessage ("BS_GENERAL_MSG", name, orgFileName);

            eventSink.fireDialogMessageEvent(new ItemInfo(name, orgFileName, 100, 0L));
            String processMsg = resources.getMessage("BS_COUNT", new Integer(currentCount), new Integer(totalCount), msg);
            eventSink.fireLogInfoEvent (processMsg);
            LogEvent logEvent = new LogEvent ();
        	logEvent.message = name;
    		logEvent.detail = orgFileName;
    		logEvent.level = -1;
    		eventSink.fireLogBackupEvent (logEvent);
			FieldLengthParamList rp  = new FieldLengthParamList(backupSetName, filePath, fileType, orgFileName, permValue, owner, count_num);
			
            dialogProgress += (long) OVERHEAD_SIZE_PER_ENTRY;
            uploadedBytes += (long) OVERHEAD_SIZE_PER_ENTRY;
            DialogProgressEvent dialogEvt = new DialogProgressEvent();
			dialogEvt.uploadedBytes = uploadedBytes;
			dialogEvt.dialogProgress = dialogProgress;
            eventSink.fireSetBackupDialogEvent(dialogEvt);


            eventSink.fireSetCurrentFileNoEvent (new Integer(currentCount));

            // count resets at each flush, so a request closes once 5 entries are in or the next
            // one would exceed the remaining room.
            if (rp.size () > bufferSize || (count % nrOfEntryPerRequest == 0 && count != 0)) {
                requestWriter.enqueue (commandCdp);
                
                commandCdp = (AbstractServerCommand) cons.newInstance (new Object[] {
                                                                                      hostName,
                                                                                      hostId,
                                                                                      sourcePath,
                                                                                      backupSetName,
                                                                                      new Integer (options.getOptionValue ()),
                                                                                      "",
        						jobContext});
                count = 0;
                bufferSize = maxBatchSize - commandCdp.size ();
            }

            commandCdp.addEntry (rp);
            bufferSize = bufferSize - (long) rp.size ();
            count = count + 1;
        }

        if (!commandCdp.isEmpty ()) {
            requestWriter.enqueue (commandCdp);
        }        
    }

    /**
     * Static accessor for the file name last set by the new or updated phases. It is null until
     * one of them has started an item.
     */
    static final String getCurrentFileName(RequestGenerator requestGenerator) {
		return requestGenerator.currentFileName;
	}

}
