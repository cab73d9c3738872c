/*
 * Copies one run's changes of a backup set into a local archive opened through
 * BackupContext.archiveManager. runBackup opens the accessor and seeds its numDeltaMade counter
 * with the expected total size. It then handles new, updated, deleted, moved and
 * permission-changed entries in that order, each from its own iterator in BackupParams. Each entry
 * becomes one or more BackupFile records written by writeBackupFile: a plain seeded copy, a full
 * copy plus a block checksum record, a delta plus a checksum record, a directory record or an
 * exported mail message. Progress and errors go out through the shared BackupSetEvent, and the
 * cancelled flag, set through updateCancelled, stops each loop before its next entry.
 */
package com.ixdaria.obc;

import javax.crypto.NoSuchPaddingException;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Iterator;

/*
* Copies the changed files of a backup set into the local copy.
*/
public class Uploader
{
    /**
     * Registered on the event in the constructor and removed again by runBackup, both when opening
     * the accessor fails and in its final cleanup. It is built with this Uploader as its argument.
     */
    private BackupListener backupSetListener = new BackupStopListener(this);
 	private Comparator comparator = new NameComparator2(this);
	/**
	 * Attached to the BackupIndex of each delta generation in processUpdatedFiles and detached in
	 * the finally of that block, so it never outlives one file.
	 */
	private DeltaListener fileListener = new DeltaLogListener(this);
	/**
	 * Shared message bundle for all instances. Every log text here is a key looked up through it,
	 * and when localCopy is true the text is wrapped with BS_GENERAL_MSG and the BS_LOCAL_COPY
	 * prefix.
	 */
	public static ObcRes res = BackupContext.getObcRes();
	
    protected BackupSet backupSet;
    
    /**
     * Opened at the start of runBackup and closed in its finally. Every process and write method
     * reads or updates it, so none of them can run outside runBackup.
     */
    private ArchiveAccessor localStore;
    /**
     * Checked at the top of every loop iteration and at the start of most write helpers. It is
     * written only through updateCancelled, so a running item finishes and the loop stops before
     * the next one.
     */
    private boolean cancelled = false;
    private String backupSetId;
    
    private MAPIExMessageBackupManager mapiManager;
    
    protected BackupSetEvent event;

    /**
     * Kept until setStopStatus or updateStopStatus replaces it.
     */
    private String stopStatus = "BS_STOP_SUCCESS";

    private String backupSetPath;
  
    protected boolean localCopy = true;
    
	/**
	 * Counts MAPI session refreshes in processMailFile. It is never reset in this class, so the
	 * limit of three applies to the whole run rather than to each message.
	 */
	private int retryCount = 0;
	/**
	 * Used only for file-based sets of type "FILE", to read the data and resource sizes of a path.
	 */
	private MacUtil macUtil = null;
	
    /**
     * Empty means no type has been chosen yet. processUpdatedFiles replaces an empty or null value
     * with the set's default on the first updated file, and that value then stays for the rest of
     * the run. The code tests for "F", "I" and "D".
     */
    private String deltaType = "";
    /**
     * Set from the total change count at the start of runBackup.
     */
    private int processedCount = 0;
    private BackupContext backupContext;
    /**
     * Starts at 1 and goes up once for each new file or directory, whether it succeeded or failed.
     */
    private int fileIndex = 1;
    public String currentFile ;
    
    private boolean deltaEnabled = true;
    private boolean moveFlag = true;
    
    /**
     * Block-level work on a file needs both flags. This one comes from the global config, and
     * deltaBlockEnabled comes from the backup set.
     */
    boolean blockLevelEnabled = false;
    boolean deltaBlockEnabled = false;

    // Keep track of the file size
    private long lastFileSize = 0;
    
    
    /**
     * Delegates with a null MAPI manager. With no manager, runBackup skips setDisplayPath and
     * createDirectory keeps the raw path for its log text.
     */
    public Uploader(BackupContext backupContext, BackupSet backupSet, String backupSetId, 
    		String backupSetPath,  BackupSetEvent batch,  boolean deltaEnabled, boolean moveFlag, String deltaType, boolean localCopy)
    {
    	this(backupContext, backupSet, backupSetId, backupSetPath, batch, deltaEnabled, moveFlag, deltaType, localCopy,null);
	}
	
	/**
	 * Constructor of Uploader 
	 * for Microsoft Exchange Mail ( MAPI )
	 */
	public Uploader( BackupContext backupContext, BackupSet backupSet, String backupSetId, String backupSetPath, BackupSetEvent batch,  boolean deltaEnabled, boolean moveFlag, String deltaType, boolean localCopy , MAPIExMessageBackupManager mapiManager)
	{
		this.backupContext = backupContext;
		// macUtil stays null when there is no context. It is only read on the file-based "FILE"
		// branches.
		this.macUtil = backupContext == null ? null : backupContext.getMacUtil();
        this.backupSet = backupSet;
        this.backupSetId = backupSetId; 
        this.backupSetPath = backupSetPath;
        this.event = batch;
        // The listener is live from construction on. Only runBackup removes it again.
        this.event.addListener(backupSetListener); 
        this.mapiManager = mapiManager;
        this.deltaEnabled = deltaEnabled;
        this.moveFlag = moveFlag;
        this.deltaType = deltaType;
        this.localCopy = localCopy;
        
        // Both block flags are fixed here for the whole run, so processNewFiles and
        // processUpdatedFiles see the same settings for every file.
        this.deltaBlockEnabled = backupSet.isDeltaBlockEnabled();
        this.blockLevelEnabled = backupContext.getConfig().isBlockLevelEnabled();
    }
 	
	public final String getStopStatus()
	{
		return this.stopStatus;
	}
	
	public final void setStopStatus(String s)
	{
		this.stopStatus = s;
	}
   
	/*
	* The method for running up the process of backup.
	*
	* @param param A BackupParams object with params of the backup. 
	* @param archiveCleanup A boolean variable, true is to do archive clean up.
	*/
	public final void runBackup(BackupParams param, boolean archiveCleanup) throws IdMappingException, OpenIndexException, InterruptedException
    {
    	// Opens the archive read-write, passing the event as both listener arguments. A failed
    	// open removes the listener and rethrows, because the finally that normally removes it is
    	// only entered after the accessor exists.
    	try
    	{
    	this.localStore = (ArchiveAccessor)BackupContext.archiveManager.openAccessor(backupSetPath, backupSet.getName(),
										   backupSet.getDirectory(), "rw",
                                           this.event, this.event);                                                      
    	}
    	catch (Throwable t)
    	{
    		this.event.removeListener(backupSetListener);
    		throw t;
    	}
		if (mapiManager != null)
		{
			// MAPI sets store display paths, so mail folders read as names rather than raw node
			// paths.
			localStore.setDisplayPath(true);	
		}
        
        try
        {
            // Update the backup index timestamp
            localStore.updateTimestamp();
  
            // When the set asks for delta blocks but the global config forbids block-level work,
            // the warning goes to info, local info, the backup log and server info. The run then
            // continues, and the block branches below stay off because they need both flags.
            if (deltaBlockEnabled){
            	if (!blockLevelEnabled){
            		String tempMsg = res.getMessage("BS_DELTA_BLOCK_NOT_ENABLED");
	                if (localCopy)
	                {
	                    tempMsg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), tempMsg);
	                }
	                this.event.fireLogInfoEvent(tempMsg);	       
	                this.event.fireLogLocalInfoEvent(tempMsg);	                
	                BackupLogEvent logEvent = new BackupLogEvent();
					logEvent.message = tempMsg;
					logEvent.path = "";
					logEvent.progress = -1;
					this.event.fireLogBackupEvent(logEvent);
	                this.event.fireLogServerInfoEvent(tempMsg);
            	}
            }
            
 
			// Holds the total number of changed entries reported for this run.
			processedCount = param.getTotalChangeCount();	
			
			// Entries that carry no file data are weighted at 1500 each in the progress total. For
			// example, total size 10,000 with 2 deleted, 1 moved and 0 permission entries gives
			// weight 3 and a starting counter of 10,000 + 4,500 = 14,500.
			int weight = param.getDeletedFileCount() + param.getMovedFileCount() + param.getPermissionFileCount();
			setTotalSize(param.getTotalSize() + 1500L*weight);
			
			// The five steps run in a fixed order. Each step checks cancelled per entry, so a
			// cancel skips the rest of the current step and the remaining steps have nothing more
			// to do for their entries.
			processNewFiles(param.getNewFileIterator(), archiveCleanup);	    							
									 
			processUpdatedFiles(param.getUpdatedFileIterator(), archiveCleanup);
								
			processDeletedFiles(param.getDeletedFileIterator());
								
			processMovedFiles(param.getMovedFileIterator(), moveFlag);
								
			processPermissions(param.getPermissionFileIterator(), deltaEnabled);

        }
        finally
        {
            // Runs even when a step throws, so the accessor is closed and the listener removed on
            // every exit path.
            BackupContext.archiveManager.closeAccessor(localStore);
            this.event.removeListener(backupSetListener);
            
			//Log blank line to form a empty row for each file
            
            BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = "";
			logEvent.path = "";
			logEvent.progress = 0;
			this.event.fireLogBackupEvent(logEvent);
        }
    }



	/**
	 * For each new entry it creates a directory record, a full copy with a checksum record, an
	 * exported mail message or a seeded copy. Failures of one entry are logged and the loop moves
	 * on to the next.
	 */
	private final void processNewFiles(Iterator i, boolean archiveCleanup)
	{     	
		BackupFile o;
		
		while (i.hasNext())
		{   
			// The cancel check comes before taking the next item, so the item already in progress
			// is always finished.
			if (cancelled) break;
		    o = (BackupFile) i.next();  

		    String msg;
		    // getFileName is the name used in the store and in messages, while getPath is the
		    // source location read by the seed helpers.
		    String path = o.getFileName();
           
		    try
		    {
		    	// Locked entries are stored as "T" records through createDirectory with no data
		    	// stream.
		    	if (o.isLocked())
		    	{
		    		//if file is found to be directory, create a directory record
		        	createDirectory(o);
            
					// lastFileSize here is the value createDirectory just set from the written
					// record, or the previous value if that record has no file.
					FileEvent ff = new FileEvent(o, "", lastFileSize);
                
					this.event.fireNewLocalEvent(ff);
			    				      
					// Counts the directory as a processed entry.
					fileIndex ++ ;
		    	}
		    	else
		    	{
			    	long createdTime = o.getCreatedTime();
					// The getCreatedTime value is used as the file length here and in
					// writeFullFile. For new files it must be strictly greater than the threshold:
					// with a threshold of 1000, a length of exactly 1000 is seeded normally.
					boolean overMaxSize = createdTime > backupSet.getLargeFileThreshold() && createdTime > 0;
			
					boolean doBlockBackup = blockLevelEnabled && deltaBlockEnabled && overMaxSize && overMaxSize; 
					
					long totalSize = 0;
			        
					// Debug output of the running size counter before this file is handled.
					IdMapping.debugMethod("BackupToLocal", "doNewFiles total Size", (new Long(localStore.getNumDeltaMade()).toString()));

					try
					{
						//Check whether the file is from File based mac backup set
						if (BackupContext.fileBased && "FILE".equals(backupSet.getType()) )
						{
							long dataSize = macUtil.getDataSize(path); 
							long resourceSize = macUtil.getResourceSize(path);
							totalSize = dataSize + resourceSize;
							localStore.setNumDeltaMade(localStore.getNumDeltaMade() - o.getTotalSize()); 
							o.setTotalSize(dataSize);		
							o.setCreatedTime(totalSize);
							localStore.setNumDeltaMade(localStore.getNumDeltaMade() + totalSize);
						}
						
					    //	Get a temporary file 
						if (doBlockBackup){
							// The temp file receives the block checksums while writeFullFile
							// stores the data. It is deleted in the finally even when writing
							// fails.
							File temp = backupSet.getTempFile();

							try
							{
							// writeFullFile must finish before createChecksumRecord, because the
							// checksum record reads the complete temp file.
							writeFullFile(o, temp, "BS_EXTRA_LOCAL_NEW_FILE_PROCESS");
						
							FileEvent ff = new FileEvent(o, "", lastFileSize);
                        
							this.event.fireNewLocalEvent(ff);
						
							//Create checksum	
							localStore.setNumDeltaMade(localStore.getNumDeltaMade() + temp.length());
						
							createChecksumRecord(o, temp, "C", "BS_EXTRA_LOCAL_PROCESS_CREATE_CHECKSUM");
						
							// Marks this path in the Current store as having a checksum, which
							// processUpdatedFiles later needs to build a delta.
							localStore.setCheckedFile("Current", path);
						
							//fire a new event with type "C" 
							o.setTotalSize(temp.length());
						
							FileEvent ff2 = new FileEvent(o, "[C]", lastFileSize);             
		                
							this.event.fireNewLocalEvent(ff2);
							}
							finally
							{
								temp.delete();
							}
						}
						else if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()) )			
						{
							// Mail items are exported to a temporary message file and stored as a
							// "F" record.
							processMailFile(o,"BS_EXTRA_LOCAL_NEW_FILE_PROCESS");
		        		
							FileEvent ff = new FileEvent(o, "", lastFileSize);
                
							this.event.fireNewLocalEvent(ff);
						}				 				
						else
						{
							IdMapping.debugMethod("BackupToLocal", "doNewFiles seedBackupFile", o.getPath() );
							// Plain copy with no checksum; seedFile also updates the check and
							// delta marks according to the entry's message.
							seedFile(o, "BS_EXTRA_LOCAL_NEW_FILE_PROCESS");
		        	
		        			FileEvent ff = new FileEvent(o, "", lastFileSize);
                
							this.event.fireNewLocalEvent(ff);		        	
						}

		        		// Skipped after a cancel. deleteRemovedFile acts only for database-type
		        		// sets with deletion enabled.
		        		if (!cancelled && archiveCleanup)
		        		{
							deleteRemovedFile(o.getPath());
		        		} 
					} 
					catch (Throwable t2)
					{
		        		// Any throwable is rethrown. Exceptions reach the per-file handler below,
		        		// while Errors leave the method and end runBackup.
		        		throw t2;
					} 
		        	fileIndex++ ;
				}
			}
	        catch (Exception e)
	        {
				msg = res.getMessage("BS_EXTRA_LOCAL_PROCESS_NEW_FILE_ERROR", path, e.getMessage());
				
				// Mail errors use the readable mailbox path built from the path and user.
				if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()) )
					msg = res.getMessage("BS_PROCESS_NEW_MAIL_ERROR", MAPINodes.getDisplayPath(path, o.getUser()), e.getMessage() );				

				if (localCopy)
				{
					msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
				}
				this.event.fireLogErrorEvent(msg);	                
				this.event.fireLogLocalErrorEvent(msg);
							 		
				fileIndex ++ ;
	        }
		} 
	} // end of processNewFiles


	/*
	* The method for processing deleted files.
	*
	* @param i The iterator of deleted files. 
	*/
	private final void processDeletedFiles(Iterator i)
	{
		BackupFile o = null;
		BackupFile file = null;
		String str = null;
		File f = null;
		
		while (i.hasNext())
		{   
			if (cancelled) break;
            
			try
			{	             
				o = (BackupFile) i.next();

				// The entry's message is used as the record type for the lookup. Locked entries,
				// handled as directories, are looked up as "T" records and get the
				// delete-directory message instead.
				str = o.getMessage();
            
				String msg = res.getMessage("BS_EXTRA_LOCAL_DELETED_FILE_PROCESS");

				if (o.isLocked())
		    	{
		    		str = "T";
		    		msg = res.getMessage("BS_EXTRA_LOCAL_PROCESS_DELETE_DIR");
		    	}
					
				// The lookup also uses the entry's location.
				file = localStore.findBackupFile("Current", o.getFileName(), str, o.getLocation());	

				if (localCopy)
				{
					msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
				}	
				localStore.backupFolder(file, backupSetId, res, msg);
            
				// lastFileSize follows the found record's file when it has one. Otherwise it keeps
				// the value from the previous entry.
				f = file.getFile();
				if (f != null)
					lastFileSize = f.length();

				FileEvent ff = new FileEvent(o, "", lastFileSize);
                
				this.event.fireDeleteLocalEvent(ff);
			}			
			catch (Exception e)
			{                
				this.event.fireLogErrorEvent(e.getMessage());
				this.event.fireLogLocalErrorEvent(e.getMessage());	
			}
		}
	} // end of processDeletedFiles

	
	/*
	* The method for processing updated files.
	*
	* @param i The iterator of updated files. 
	* @param archiveCleanup If true, delete the source file of a database backup set after its backup.
	*/ 
	private final void processUpdatedFiles(Iterator i, boolean archiveCleanup)
	{
		BackupFile o = null;	
		
		long deltaSize = 0;			
		String filePath = "";
		
		while (i.hasNext())
		{   			
			if (cancelled) break;
			
		    o  = (BackupFile) i.next();
		    
		    filePath = o.getPath();
		    String path = o.getFileName();
		    // Public so code outside can see which file is in progress.
		    this.currentFile = path;
		    
            long createdTime = o.getCreatedTime();
            // Read before any file-based adjustment; the delta branch later swaps this amount out
            // of the counter.
            long fileSize = o.getTotalSize();

			boolean bBlockLevelEnabled = (this.blockLevelEnabled &&	this.deltaBlockEnabled);
				
			// Unlike processNewFiles, a length equal to the threshold counts here. The length must
			// also be positive, which keeps the ratio division below away from zero.
			boolean overMaxSize = createdTime >= backupSet.getLargeFileThreshold() && createdTime > 0;
			
			boolean doBlockBackup = bBlockLevelEnabled && overMaxSize;
			
			boolean overriddenByDC = o.isDeleted();

			// A limit of -1 means no limit. For example, retention 5 with a limit of 5 counts as
			// exceeded, while retention 5 with a limit of -1 never does.
			boolean overMaxDeltaCount = o.getRetention() >= backupSet.getMaxDeltaCount()
					&& backupSet.getMaxDeltaCount() != -1;
			
			// A delta also needs isDeleted to be true. When it is false but block backup applies,
			// the BS_DELTA_BLOCK_NO_CHECKSUM message is logged and the file goes down the
			// full-copy branch.
			boolean doBlockDelta = bBlockLevelEnabled && !overMaxDeltaCount && overriddenByDC
					&& overMaxSize;
   
			// The default is stored in the field, so it applies to every later file in this run.
			if ("".equals(this.deltaType) || (this.deltaType == null) )
				this.deltaType = backupSet.getDefaultDeltaType();

			String msg;
            try
            { 
            	if ("Microsoft Exchange Mail (MAPI)".equals( backupSet.getType() ) )
				{
					// checkFileStatus with "F" runs before the mail export.
					localStore.checkFileStatus( backupSetId, path, "F");
					processMailFile( o, "BS_EXTRA_LOCAL_UPDATED_FILE_PROCESS");
					FileEvent ff = new FileEvent(o, "", lastFileSize);
					this.event.fireUpdateLocalEvent(ff);
				}
            	else
            	{	     
            		deltaSize = 0;
				    			
					try
					{
						if (BackupContext.fileBased && "FILE".equals(backupSet.getType()) )
						{
							long dataSize = macUtil.getDataSize(path); 
							long resourceSize = macUtil.getResourceSize(path);
							long totalSize = dataSize + resourceSize;
							localStore.setNumDeltaMade(localStore.getNumDeltaMade() - o.getTotalSize()); 
							o.setTotalSize(dataSize);		
							o.setCreatedTime(totalSize);
							localStore.setNumDeltaMade(localStore.getNumDeltaMade() + totalSize);
						}
						
						// These two cases only log why no delta is made. The full copy itself
						// happens in the else-if branch after the delta block.
						if (doBlockBackup)
						{
							if (overMaxDeltaCount)
							{
								Object[] args = {path, Integer.toString(backupSet.getMaxDeltaCount())};
								msg = res.getMessage("BS_DELTA_BLOCK_EXCEEDED_MAX_DELTA", args);
								
								if (localCopy)
								{
									msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
								}
								
								this.event.fireLogInfoEvent(msg);	                
								this.event.fireLogLocalInfoEvent(msg);
								
                    
								BackupLogEvent logEvent = new BackupLogEvent();
								logEvent.message = msg;
								logEvent.path = path;
								logEvent.progress = -1;
								this.event.fireLogBackupEvent(logEvent);
								this.event.fireLogServerInfoEvent(msg);
							}
							else if (!overriddenByDC)
							{
								Object[] args = {path};
								msg = res.getMessage("BS_DELTA_BLOCK_NO_CHECKSUM", args);
					
								if (localCopy)
								{
									msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
								}
								
								this.event.fireLogInfoEvent(msg);	                
								this.event.fireLogLocalInfoEvent(msg);
							
								BackupLogEvent logEvent = new BackupLogEvent();
								logEvent.message = msg;
								logEvent.path = path;
								logEvent.progress = -1;
								this.event.fireLogBackupEvent(logEvent);
								this.event.fireLogServerInfoEvent(msg);
							}
						}
				
						// Delta branch. The temp file receives the new checksums whether a delta
						// or a full copy ends up being written.
						if (doBlockDelta)
						{
							//Get a temporary file 

							File temp = backupSet.getTempFile();
							
							// Type "F" skips delta generation and goes straight to a full copy in
							// the else branch.
							if (!"F".equals(this.deltaType) )
							{
								InputStream origStream = null;
								String errorMsg = "";
								File delta = backupSet.getDeltaFile();
								String backupJob = "";							
    
								//Generate the DELTA FILE
        			
								BackupIndex inFile = new BackupIndex();
								inFile.addListener(fileListener);
								
      							try
      							{									
									origStream = null;
									try
									{
										String fileType =  "FULL";
            			
										//Check if delta type is I
										if ("I".equals(this.deltaType) )
										{
											fileType =  "LAST";
										}
            			
										BackupFile fluff = localStore.findLatestVersion("Current", path, fileType);
											
										backupJob = fluff.getBackupJob();
											
										// If the lookup or open fails, origStream stays null and
										// errorMsg is set. That skips generation and forces the
										// full-copy fallback.
										origStream = new BufferedInputStream(localStore.openStream(fluff), 16384);
									}
									catch (IOException ioe)
									{	
										errorMsg = res.getMessage("DELTA_CHK_ERROR", ioe.getMessage());
									}
									catch (Exception ioe)
									{
										errorMsg = res.getMessage("BS_DELTA_BLOCK_NO_CHECKSUM", path);
									}
        				
									if (origStream != null)            
									{
										try
										{    
											String settingMessage = "";
            								 
											// Only "D" gets the differential wording; any other
											// non-"F" type is logged as incremental.
											if ("D".equals(this.deltaType) )
												settingMessage = res.getMessage("DELTA_DIFFERENTIAL");
											else
												settingMessage = res.getMessage("DELTA_INCREMENTAL");
        		    								
											msg = res.getMessage("DELTA_GEN_DELTA_FILE", settingMessage, backupJob);
											if (localCopy)
											{
												msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
											}
                						
											this.event.fireLogInfoEvent(msg);	                
											this.event.fireLogLocalInfoEvent(msg);
											
											BackupLogEvent logEvent = new BackupLogEvent();
											logEvent.message = msg;
											logEvent.path = path;
											logEvent.progress = -1;
											this.event.fireLogBackupEvent(logEvent);
											
											this.event.fireLogServerInfoEvent(msg);
        	               		 		     
											// The checksum file's folder may not exist yet, so it
											// is created before the output stream opens.
											File dir = temp.getParentFile();
											if (!dir.exists())
											{
												//force directory creation.
												FileUtil.makeDirs(dir, true);
											}

											// The entry's buffer size sets both the output buffer
											// and the checksum block size.
											int blocksize = o.getBufferSize();

											// The checksum goes to the temporary file, the delta to the delta file
											DataOutputStream deltaOut = new DataOutputStream(
											new BufferedOutputStream(new FileOutputStream(temp),
													blocksize));

											BlockSizeSetting setting = new BlockSizeSetting(blocksize, deltaOut);
											
											InputStream newStream = backupSet.getSeedStream(filePath);
										
											// Reads the stored base and the current source,
											// writing the delta into the delta file and the new
											// checksums through the setting into the temp file.
											new DeltaFileGenerator(setting, inFile, filePath, createdTime, path, delta, origStream, newStream).execute();
										}									
										catch(com.ixdaria.obc.ObcMessageException ex)
										{
											// Leaves processUpdatedFiles entirely, so the
											// remaining updated files are skipped. The finally
											// blocks still close the base stream, delete both
											// files and detach the listener.
											return;
										}								   							
										catch (DeltaException e)
										{	
											// A corrupt delta keeps origStream set but fills
											// errorMsg, which sends the file to the full-copy
											// fallback.
											errorMsg=res.getMessage("DS_DELTA_CORRUPT", path);
										}
										finally
										{
											origStream.close();
										}
									}
									
									boolean aok = false;           
									long rate = 0;
									// The ratio is the delta length as a whole percentage of the
									// file length. For example, a 300-byte delta of a 1,000-byte
									// file gives 30, which passes a limit of 30 but not a limit of
									// 29.
									if ("".equals(errorMsg))
									{
										long deltaLen = delta.length();
										rate = deltaLen * 100 / createdTime;

										//Log Info here
										Object[] args = {SizeFormatter2.formatBinarySizeAuto(deltaLen),
													 SizeFormatter2.formatBinarySizeAuto(createdTime),
													 Long.toString(rate)};
			   			
										msg = res.getMessage("DB_DELTA_GENERATE_SUMMARY", args);
										if (localCopy)
										{
											msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
										}
        
										this.event.fireLogInfoEvent(msg);	                
										this.event.fireLogLocalInfoEvent(msg);
										
										BackupLogEvent logEvent = new BackupLogEvent();
										logEvent.message = msg;
										logEvent.path = filePath;
										logEvent.progress = -1;
										this.event.fireLogBackupEvent(logEvent);
										
										this.event.fireLogServerInfoEvent(msg);
					
										if (rate <= backupSet.getMaxDeltaRatio() )
											aok = true;
										else
											aok = false;
									} 
                              
									if (aok) 
									{
										try
										{
											// Replace the counted size of the source file by the size of the delta
											long deltaTotal = localStore.getNumDeltaMade() - fileSize + delta.length();
											localStore.setNumDeltaMade(deltaTotal);

											// The delta length goes in as the record size, while
											// the original total size travels as tempSize.
											writeDeltaFile(delta, path, delta.length(), Long.toString(o.getSize()),
												this.deltaType, backupJob , o.getName(), o.getHost(),
												o.getPort(), o.getUser(), o.getPassword(),o.getSchema(),
												o.getInstance(), o.getDatabaseType(), fileSize, temp);
											FileEvent ff = new FileEvent(o, "[" + this.deltaType + "]",lastFileSize);
                								 
											this.event.fireUpdateLocalEvent(ff);		
                											
											// The checksum length is added before its record is
											// written, as on the other checksum paths.
											localStore.setNumDeltaMade(localStore.getNumDeltaMade() + temp.length());
													
											// Write the checksum record
											createChecksumRecord(o, temp, "CD", "BS_EXTRA_LOCAL_PROCESS_CREATE_CHECKSUM");
												
											o.setTotalSize(temp.length());

											FileEvent ff2 = new FileEvent(o, "[CD]", lastFileSize);
									   		  				
											this.event.fireUpdateLocalEvent(ff2);
										}
										finally
										{
											temp.delete();
										}
									}
									else 
									{  
										// With no earlier error, the message reports the ratio
										// against the limit; otherwise the stored error text is
										// logged.
										if ("".equals(errorMsg) )
										{
											Object[] args = { path, Integer.toString(backupSet.getMaxDeltaRatio()), Long.toString(rate)};

											msg = res.getMessage("DB_OVER_DELTA_RATIO", args);
										}
										else
										{
											msg = errorMsg;
										}
                
										this.event.fireLogInfoEvent(msg);	                
										this.event.fireLogLocalInfoEvent(msg);
										BackupLogEvent logEvent = new BackupLogEvent();
										logEvent.message = msg;
										logEvent.path = path;
										logEvent.progress = -1;
										this.event.fireLogBackupEvent(logEvent);
										this.event.fireLogServerInfoEvent(msg);
												
										/*
										* write a checksum record, which will be used later for
										* recoverd incremental delta
										*/      		     		 
										try
										{
											boolean ok = true;
        		    										
											// Fallback: a full copy and a fresh "C" checksum
											// record, so later deltas have a base to work from.
											localStore.checkFileStatus(this.backupSetId, path, "F");
				
											writeFullFile(o, temp, "BS_EXTRA_LOCAL_UPDATED_FILE_PROCESS");
                											
											FileEvent ff = new FileEvent(o, "", lastFileSize);
                														
											this.event.fireUpdateLocalEvent(ff);
        			    
											localStore.setNumDeltaMade(localStore.getNumDeltaMade() + temp.length());
        		         		  			
											createChecksumRecord(o, temp, "C", "BS_EXTRA_LOCAL_PROCESS_CREATE_CHECKSUM");	
        														 																								    			
											localStore.setCheckedFile("Current", path);
				    									
											//fire a new event with type "C" 
											o.setTotalSize(temp.length());
                        	 								
											FileEvent ff2 = new FileEvent(o, "[C]", lastFileSize);
                        			
											this.event.fireUpdateLocalEvent(ff2);		          				
										}										
										catch (Exception ex)
										{
											//if recording the checksum fails, continue with a warning
											event.fireLogWarnEvent(ex.getMessage());
											event.fireLogLocalWarnEvent(ex.getMessage());
											logEvent.message=ex.getMessage();
											logEvent.path="";
											logEvent.progress = -1;
											event.fireLogBackupEvent(logEvent);
										}
									}		
								}
								finally
								{
									// Runs for both outcomes and for the early return, so neither
									// scratch file survives this file.
									delta.delete();
									temp.delete();
									inFile.removeListener(fileListener);            	 				
								}
							}
							else
							{
								try
								{
									// Type "F": always a full copy plus a "C" checksum record,
									// even when a delta would be possible.
									localStore.checkFileStatus(this.backupSetId, path, "F");
									writeFullFile(o, temp, "BS_EXTRA_LOCAL_UPDATED_FILE_PROCESS");
									FileEvent ff = new FileEvent(o, "", lastFileSize);
									this.event.fireUpdateLocalEvent(ff);
            		  							
									localStore.setNumDeltaMade(localStore.getNumDeltaMade() + temp.length());	
            
									createChecksumRecord(o, temp, "C", "BS_EXTRA_LOCAL_PROCESS_CREATE_CHECKSUM");	
            														 					    			
									localStore.setCheckedFile("Current", path);
				    	
									//fire a new event with type "C" 
									o.setTotalSize(temp.length());
                        	 				                        			
									FileEvent ff2 = new FileEvent(o, "[C]", lastFileSize);
									this.event.fireUpdateLocalEvent(ff2);		
								}
								finally
								{            					
									temp.delete();	
								}
							}
						} 
						else if (doBlockBackup)
						{
							// Block backup without a delta, for example when no checksum exists or
							// the delta limit is reached.
							File temp = backupSet.getTempFile();

							try
							{
								localStore.checkFileStatus(this.backupSetId, path, "F");
                							
								writeFullFile(o, temp, "BS_EXTRA_LOCAL_UPDATED_FILE_PROCESS");
                														
								FileEvent ff = new FileEvent(o, "", lastFileSize);
                														
								this.event.fireUpdateLocalEvent(ff);
                					
								localStore.setNumDeltaMade(localStore.getNumDeltaMade() + temp.length());	
                					
								createChecksumRecord(o, temp, "C", "BS_EXTRA_LOCAL_PROCESS_CREATE_CHECKSUM");	
                														 					    			
								localStore.setCheckedFile("Current", path);
                						
								//fire a new event with type "C" 
								o.setTotalSize(temp.length());								
                					
								FileEvent ff2 = new FileEvent(o, "[C]", lastFileSize);
                					
								this.event.fireUpdateLocalEvent(ff2);								
							}
							finally
							{
								temp.delete();
							}												
						} 
						else 
						{
							// Small files, or runs without block-level work, are re-seeded as
							// plain copies.
							localStore.checkFileStatus(this.backupSetId, path, "F");
							seedFile(o,"BS_EXTRA_LOCAL_UPDATED_FILE_PROCESS");
	
							FileEvent ff = new FileEvent(o, "", lastFileSize);
	                		
							this.event.fireUpdateLocalEvent(ff);			
						}
            	
						// Same cleanup rule as for new files: skipped after a cancel, and limited
						// to database types.
						if (!cancelled && archiveCleanup)
						{
							deleteRemovedFile(o.getPath());
						}	  
					} 
					catch (FileNotFoundException e)
					{
						msg = res.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", path);
						if (localCopy)
						{
							msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
						}
						this.event.fireLogInfoEvent(msg);	                
						this.event.fireLogLocalInfoEvent(msg);
						this.event.fireLogServerInfoEvent(msg);
						
						BackupLogEvent logEvent2 = new BackupLogEvent();
						logEvent2.message = msg;
						logEvent2.path = "";
						logEvent2.progress = -1;
						this.event.fireLogBackupEvent(logEvent2);	

						continue;		
					}
					catch (Exception e)
					{
						e.printStackTrace();
		           
						msg = res.getMessage("BS_EXTRA_LOCAL_PROCESS_UPDATED_FILE_ERROR", path, e.getMessage());
				
						if (localCopy)
						{
							msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
						}
				
						this.event.fireLogErrorEvent(msg);	                
						this.event.fireLogLocalErrorEvent(msg);
						
						BackupLogEvent logEvent2 = new BackupLogEvent();
						logEvent2.message = msg;
						logEvent2.path = "";
						logEvent2.progress = -1;
						this.event.fireLogBackupEvent(logEvent2);			
					}
				}
			}
			catch (IOException e)
			{
				this.event.fireLogErrorEvent(e.getMessage());
				this.event.fireLogLocalErrorEvent(e.getMessage());
			}
			catch (Exception e)
			{
				e.printStackTrace();

				msg = res.getMessage("BS_EXTRA_LOCAL_PROCESS_UPDATED_FILE_ERROR", path, e.getMessage());

				// Mail errors use the readable mailbox path.
				if ("Microsoft Exchange Mail (MAPI)".equals( backupSet.getType() ) )
					msg = res.getMessage("BS_PROCESS_UPDATE_MAIL_ERROR", MAPINodes.getDisplayPath(path, o.getUser()), e.getMessage() );

				if (localCopy)
				{
					msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
				}

				this.event.fireLogErrorEvent(msg);
				this.event.fireLogLocalErrorEvent(msg);
			}
		} 
	} // end of processUpdatedFiles
  
	/**
	 * Records changed permission or flag data for each entry through backupFileFlag. Mac runs use
	 * the resource wording instead. The archiveCleanup argument, which runBackup fills with
	 * deltaEnabled, is passed straight through.
	 */
	private final void processPermissions(Iterator i, boolean archiveCleanup)
	{
		BackupFile o = null;
    	
		while (i.hasNext())
		{ 
			if (cancelled) break;
	        
			o = (BackupFile) i.next();            			  		      

			try
			{
				String msg = res.getMessage("BS_EXTRA_LOCAL_UPDATED_PERMISSION_PROCESS");
				
				if (PlatformInfo.IS_MAC) {
					msg = res.getMessage("BS_EXTRA_LOCAL_UPDATED_RESOURCE_PROCESS");
				}
        	
				msg = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", msg);
				if (localCopy)
				{
					msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
				}

				event.fireLogInfoEvent(res.getMessage("BS_GENERAL_MSG", msg, o.getFileName()) );
				
				BackupLogEvent logEvent = new BackupLogEvent();
				logEvent.message = msg;
				logEvent.path = o.getFileName();
				// Progress 100 marks the entry as complete in the backup log.
				logEvent.progress = 100;
				event.fireLogBackupEvent(logEvent);
            			
            	localStore.backupFileFlag(o, backupSetId, archiveCleanup);
            			  
				// Permission events always report a size of 0.
				FileEvent ff = new FileEvent(o, "", 0L);
				event.fireUpdatePermissionLocalEvent(ff);
			} 
			catch (Exception e)
			{		
				event.fireLogErrorEvent(e.getMessage());
				event.fireLogLocalErrorEvent(e.getMessage());
			}
		}
	} // end of processPermissions

	/**
	 * Logs each move as "old -> new" and records it through backupFilesWithSize. The
	 * archiveCleanup argument, filled by runBackup with moveFlag, is passed straight through.
	 */
	private final void processMovedFiles(Iterator i, boolean archiveCleanup)
	{
		BackupFile o = null;
    	
		while (i.hasNext())
		{  
			if (cancelled) break;  
         
			o = (BackupFile) i.next(); 

			try
			{
	       		long totalSize = 0;
	       		
				String msg = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage("BS_EXTRA_LOCAL_MOVED_FILE_PROCESS"));
				if (localCopy)
				{
					msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
				}
				String oldName = o.getFileName();
				// The destination name is carried in the entry's comment field.
				String newName = o.getComment();
				event.fireLogInfoEvent(res.getMessage("BS_GENERAL_MSG", msg, oldName + " -> " + newName) );
				
				BackupLogEvent logEvent = new BackupLogEvent();
				logEvent.message = msg;
				logEvent.path = o.getFileName();
				logEvent.progress = 100;
				this.event.fireLogBackupEvent(logEvent);
            
				// A size of 0 is always passed for moves.
				localStore.backupFilesWithSize(o, backupSetId, archiveCleanup, totalSize);

				FileEvent ff = new FileEvent(o, "", lastFileSize);
                
				this.event.fireMoveLocalEvent(ff);
			}
			catch (Exception e)
			{
				String msg = res.getMessage("BS_EXTRA_LOCAL_PROCESS_MOVED_FILE_ERROR", o.getFileName(), e.getMessage());
				
				if ("Microsoft Exchange Mail (MAPI)".equals( backupSet.getType()) )
				msg = res.getMessage("BS_EXTRA_LOCAL_PROCESS_MOVED_FILE_ERROR", MAPINodes.getDisplayPath(o.getFileName(), o.getUser()) , e.getMessage() );
					
				if (localCopy)
				{
					msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
				}
				this.event.fireLogErrorEvent(msg);
				this.event.fireLogLocalErrorEvent(msg);
			}
		}
	} //end of processMovedFiles

	/**
	 * Returns true only for the eight listed type names, compared exactly. These decide whether
	 * deleteRemovedFile may remove a source file.
	 */
	protected final boolean isDatabaseType()
	{
		if ("Oracle Database Server".equals( backupSet.getType()) ||
			"Lotus Domino".equals( backupSet.getType()) ||
 			"Lotus Notes".equals( backupSet.getType()) ||			
			"Microsoft Exchange Server".equals( backupSet.getType()) ||
			"Microsoft SQL Server".equals( backupSet.getType()) ||	
				"MySQL".equals( backupSet.getType()) ||		
			"System State".equals( backupSet.getType()) ||	
			"Microsoft Windows System Backup".equals( backupSet.getType()) )
			return true;
		
		return false;
	}

    /**
     * Deletes the source file after its backup, but only for database-type sets with deletion
     * enabled. The info log uses the message without the local-copy prefix, while the backup log
     * entry gets the prefix.
     */
    protected void deleteRemovedFile(String path)
    {       		   
        if (backupSet.isDeleteEnabled() && isDatabaseType())
        {
        	String msg = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage("BS_DELETED_FILE_PROCESS"));
            
			this.event.fireLogInfoEvent(res.getMessage("BS_GENERAL_MSG", msg, path) );
			if (localCopy)
			{
				msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
			}
			
			BackupLogEvent logEvent2 = new BackupLogEvent();
			logEvent2.message = msg;
			logEvent2.path = path;
			logEvent2.progress = -1;
			this.event.fireLogBackupEvent(logEvent2);	

			FileUtil.deleteFile(new File(path));
        }
    }	// end of deleteRemovedFile
    
    /**
     * Exports one mail item to a timestamp-named file in the set's temp folder and stores it as a
     * "F" record. The temp file is deleted afterwards.
     */
    private final void processMailFile(BackupFile file, String action) throws Exception
	{
		if (cancelled) return;
		BackupFile fluff = null; 
		String fileType = "F";

		int actionType = 0;    
		String filePath = file.getPath();
		String path = file.getFileName(); 
       
		long createdTime = file.getCreatedTime();
		long fileTotalSize = file.getSize();
        
		ThrottledStream stream = null;
		FileInputStream fis = null;
		File tmpFile = null;
		
		String msg = null;
		String storeName = "Current";
		File tmpDir = new File( backupSet.getTempName() + File.separator + backupSet.getName() );
     
		if(! tmpDir.exists())
		{
			FileUtil.makeDirs(tmpDir, true);
		}
        
		try 
		{
			String newFileName = mapiManager.saveToMessage( new File(filePath).getParent(), file.getName(),
			                          tmpDir.getAbsolutePath(), Long.toString(System.currentTimeMillis()) );
			                    
			tmpFile = new File(newFileName);
			
			// Swaps the counted length for the exported file's length. For example, counter
			// 20,000, counted 3,000 and export 3,400 give 20,400.
			localStore.setNumDeltaMade( localStore.getNumDeltaMade() - createdTime + tmpFile.length() ); 
                
			fis = new FileInputStream(tmpFile);
		
			// The stream is wrapped with the exported length so the store reads exactly that many
			// bytes.
			stream = backupSet.wrapInputStream(fis, tmpFile.length());
		        	       	
			fluff = new BackupFile(null, fileType, backupSetId, 
			                        path, Long.toString(fileTotalSize), 0, backupSet.getJobInfo().getDescription(),
                               		false, "400", 0, createdTime, storeName, -1, -1, backupSetId, file.getName(),
			                        file.getHost(), file.getPort(), file.getUser(), file.getPassword(), 
			                        file.getSchema(), "", file.getDatabaseType(), 
			                        Long.toString(tmpFile.length()), "" );
			
	        msg = res.getMessage(action);
			msg = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", msg);
			if (localCopy)
			{
				msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
			}
			                          
			localStore.writeBackupFile(storeName, path, fluff, stream, fluff.getClientId(), fluff.getTypeName(), event, msg); 
            
			File f = fluff.getFile();
			if (f != null)
			lastFileSize = f.length();
             
		}
		catch (MSExMessageExpt e) 
		{
			// A MAPI failure refreshes the session and retries the same item recursively, up to
			// three times in total across the run. After that the error is rethrown as a plain
			// Exception.
			if (retryCount < 3)
			{
				IdMapping.debug("BackupToLocal", "Restart MAPI Session");
                
				mapiManager.refreshSession();
				retryCount++;
                
				processMailFile(file, action);
				return;
			}
			throw new Exception( e.getMessage() );
		}
		finally 
		{
			// Cleanup runs after each attempt, including one that led to a retry, so each
			// attempt's temp file is deleted.
			if (fis != null)
			fis.close();
			
			if (stream != null)
			stream.flushStream();
			
			if (tmpFile != null && tmpFile.exists()) 
			{
				tmpFile.delete(); 
			}
		}
	}       

	/**
	 * Writes a "T" record for a directory with no data stream and logs its creation. The record's
	 * last size field holds the created-time value as text.
	 */
	private final void createDirectory(BackupFile file) throws IOException
	{
		BackupFile fluff = null;  
		int actionType = 0;    
		String filePath = file.getPath(); 
		String path = file.getFileName(); 
       
		long createdTime = file.getCreatedTime();
        
		String msg = null;
		String storeName = "Current";
     
		int divide = -1;
			
		fluff = new BackupFile(null, "T", backupSetId, 
									path, Long.toString(file.getSize()), 0, "",
									false, "400", 0, createdTime, storeName, -1, divide, backupSetId, file.getName(),
									file.getHost(), file.getPort(), file.getUser(), file.getPassword(), 
									file.getSchema(), file.getInstance(), file.getDatabaseType(), 
									Long.toString(createdTime), "");
		
		String displayName = path;
		
		if (mapiManager != null)
		{
			// Mail folders are shown by their display path in the log.
			displayName = MAPINodes.getDisplayPath(displayName);				
		}
						
		msg = res.getMessage("BS_EXTRA_LOCAL_PROCESS_CREATE_DIR");
			
		msg = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", msg);
		if (localCopy)
		{
			msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
		}
			
		BackupLogEvent logEvent = new BackupLogEvent();
		logEvent.message = msg;
		logEvent.path = displayName;
		logEvent.progress = 100;
				            

		String msgText = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", msg, displayName);
				            
		// The info log gets the centered text, while the backup log keeps message and path apart.
		this.event.fireLogInfoEvent(msgText );		
		this.event.fireLogBackupEvent(logEvent);
			              
		localStore.writeBackupFile(storeName, path, fluff, null, fluff.getClientId(), fluff.getTypeName(), event, msg); 
           
		File f = fluff.getFile();
		if (f != null)
		lastFileSize = f.length();
              
	}	

	/**
	 * Stores the source as a plain "F" record with no checksum, using the backup set's stream for
	 * the path. A null stream is turned into an IOException before any record is built.
	 */
	private final void seedFile(BackupFile file, String action) throws NoSuchPaddingException, EncryptionException, IOException, InvalidKeyException, NoSuchAlgorithmException
	{
		if (cancelled) return;
		BackupFile fluff = null;  
		int actionType = 0;    
		String filePath = file.getPath(); 
		String path = file.getFileName(); 
       
		long createdTime = file.getCreatedTime();
		long fileSize = file.getSize();
		String totalSizeStr = Long.toString(file.getTotalSize());
        
		ThrottledStream stream = null;
        
		String msg = null;
		String storeName = "Current";

		stream = backupSet.openBackupStream(filePath, createdTime);

		if (stream == null) 
			{		
				throw new IOException("Cannot get InputStream");
			}
		
		try 
		{
			int divide = -1;

			fluff = new BackupFile(null, "F", backupSetId, 
							path, Long.toString(fileSize), 0, backupSet.getJobInfo().getDescription(),
							false, "400", createdTime, createdTime, storeName, -1, divide, backupSetId, file.getName(),
							file.getHost(), file.getPort(), file.getUser(), file.getPassword(), 
							file.getSchema(), file.getInstance(), file.getDatabaseType(), 
							totalSizeStr, "");
		
			msg = res.getMessage(action);
			
			msg = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", msg);
			if (localCopy)
			{
				msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
			}
			localStore.writeBackupFile(storeName, path, fluff, stream, fluff.getClientId(), fluff.getTypeName(), event, msg); 
            
			File f = fluff.getFile();
			if (f != null)
			lastFileSize = f.length();
            
			// The entry's message decides the follow-up: "C" marks the path as checked, "D" or "I"
			// increments its delta count, and any other value does neither.
			String result = file.getMessage();
			if("C".equals(result))
			{
				localStore.setCheckedFile("Current", path);
			}
			else if("D".equals(result) || "I".equals(result) )
			{
				localStore.incNumDeltaMade("Current", path);
			}
		} 
		finally
		{
			// The stream is flushed even when writing fails; it is non-null here because the null
			// case has already thrown.
			stream.flushStream();
		}
	}

   /*
    * Writes the full file into the local copy and its block checksums into the given file.
    */
   private final void writeFullFile(BackupFile file, File temp, String action) throws NoSuchPaddingException 
						  , EncryptionException, IOException, InvalidKeyException
						  , NoSuchAlgorithmException
   {
      int actionType = 0;
	   	int blocksize = backupSet.getBlockSize();
        // The block count comes from the file length held in the created time, using the set's
        // block size.
        int blockTotal = new BlockSizeSetting(blocksize).getBlockSizeForLength(file.getCreatedTime());
        
      // A temp file with no parent folder skips the creation step.
      File dir = temp.getParentFile();
      if (dir != null && !dir.exists() ) 
      {
			//force directory creation.
			FileUtil.makeDirs(dir, true);
      }

      ThrottledStream stream = null;
      try {
         String filePath = file.getPath();
         String path = file.getFileName();
         long createdTime = file.getCreatedTime();
         String fileSizeStr = Long.toString(file.getSize());
         String storeName = "Current";
         int version = 0;
         String jobId = backupSetId;
         String jobDesc = file.getName();
         String from = file.getHost();
         String port = file.getPort();
         String user = file.getUser();
         String password = file.getPassword();
         String schema = file.getSchema();
         String instance = file.getInstance();
         String databaseType = file.getDatabaseType();
      
         String tempSize = Long.toString(file.getTotalSize());
  	
         // Checksums go to the temp file through a 16 KB buffer while the returned stream feeds
         // the data to the store.
         DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(temp), 16384));

        try {
            stream = backupSet.writeBackupStream(filePath, createdTime, out, blockTotal);
			if (stream == null) {		
					throw new IOException("Cannot get InputStream");
			}
			
			// Unlike seedFile, this record carries version 0 and the computed block count.
			BackupFile fluff = new BackupFile(null, "F", backupSetId, 
							   path, fileSizeStr, 0, backupSet.getJobInfo().getDescription(),
							   false, "400", createdTime, createdTime, storeName, version, blockTotal
							   , jobId, jobDesc, from, port, user, password, schema, instance, databaseType, 
							   tempSize, "");

			String msg = res.getMessage(action);
			msg = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", msg);
			if (localCopy)
			{
				msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
			}
			
			localStore.writeBackupFile(storeName, path, fluff, stream, fluff.getClientId(), fluff.getTypeName(), event, msg); 
            
			File f = fluff.getFile();
			if (f != null)
			lastFileSize = f.length();
        }
			finally
			{
				// The checksum output is closed before the stream is flushed in the outer finally,
				// so the temp file is complete before createChecksumRecord reads it.
				out.close();
			}
        
        if (cancelled) return;
      }
      finally {
			if (stream != null)
		 		stream.flushStream();
      }
   }
    	
   /**
    * Stores the contents of the temp checksum file as a record of the given type ("C" or "CD")
    * under the file's name.
    */
   private final void createChecksumRecord(BackupFile file, File temp, String actionType, String action) throws IOException
   {
      if (cancelled) return;
      BackupFile fluff = null;  
      String path = file.getFileName(); 
      String storeName = "Current";
     
      ThrottledStream stream = new CheckedStreamReader(temp.getAbsolutePath(), temp.length(), false);
      try {
    		// The record's sizes are the checksum file's length, not the source's.
    		long createdTime = temp.length();
    		String fileSizeStr = Long.toString(createdTime);

    		int version = -1;
    		int blockTotal = -1;
    		String jobId = "8193";
    		String jobDesc = backupSetId;
    		// The temp file's modification time, as text, fills the slot that other records use
    		// for the size string.
    		String from = Long.toString(temp.lastModified());
    		fluff = new BackupFile(null, actionType, backupSetId, 
    						   	path, from, 0, jobId,
    						   	false, "400", temp.length(), createdTime, storeName, 
    						   	version, blockTotal, jobDesc, "", "",
    						   	"", "", "", "", "", "", fileSizeStr, "");
            
    		String msg = res.getMessage(action);
    		msg = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", msg);
    		if (localCopy)
			{
				msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
			}
			
    		localStore.writeBackupFile(storeName, path, fluff, stream, fluff.getClientId(), fluff.getTypeName(), event, msg);
            
    		File f = fluff.getFile();
    		if (f != null)
    		lastFileSize = f.length();
      } 
      finally {
		 		stream.flushStream();
      }
    }


   /*
    * Writes the delta file of an updated file into the local copy
    * and counts one more delta for it.
    */
   private final void writeDeltaFile(File delta, String fileName, long fileSize, String from,
				     String fileType, String jobDesc, String name,
                                     String host, String port, 
				     String user, String password, String schema, 
                                     String instance, String databaseType,
				     long tempSize, File temp)
				     throws NoSuchPaddingException, EncryptionException, IOException
				     , InvalidKeyException, NoSuchAlgorithmException 
   {
      if (cancelled) return;
      int actionType = 0;    
      // The delta is read from its own path and stored under the source file's name.
      String filePath = delta.getAbsolutePath(); 
      String path = fileName; 
      String storeName = "Current";
      
	   	int blocksize = backupSet.getBlockSize();
        new BlockSizeSetting(blocksize).getBlockSizeFor(delta);
        
        File dir = temp.getParentFile();
        if (dir != null && !dir.exists() ) {
				//force directory creation.
				FileUtil.makeDirs(dir, true);
        }  
        
        ThrottledStream stream = null;
        try {
			int version = 0;
			String jobDescTmp = Long.toString(tempSize);

			// File-based "FILE" sets read the delta through a plain FileInputStream. Other sets
			// use openBackupStream on the delta path.
			if (BackupContext.fileBased && "FILE".equals(this.backupSet.getType()) )
			{
				stream = backupSet.wrapInputStream(new FileInputStream(filePath), delta.length());
			} else {
				stream = backupSet.openBackupStream(filePath, delta.length());
			}
			String jobDescription = backupSet.getJobInfo().getDescription();

			// Here from is the original size text, the record size is the stream's byte total, and
			// tempSize is stored as text in the last size slot.
			BackupFile fluff = new BackupFile(null, fileType, this.backupSetId, 
							path, from, stream.getBytesTotal(),
						jobDescription, false, "400", delta.length(), fileSize, storeName, -1, -1, jobDesc, name, host,
									port, user, password, schema, instance, databaseType,
							jobDescTmp, "");

			String msg = res.getMessage("BS_EXTRA_LOCAL_PROCESS_DELTA_FILE");
			
			msg = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", msg);
			if (localCopy)
			{
				msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
			}
			
			localStore.writeBackupFile(storeName, path, fluff, stream, fluff.getClientId(), fluff.getTypeName(), event, msg); 
            localStore.incNumDeltaMade("Current", path);      
            
			File f = fluff.getFile();
			if (f != null)
			lastFileSize = f.length();

			if (cancelled) return;
        }
		finally
		{
			 if (stream != null)
		 		stream.flushStream();
		}
    }
       
  /**
   * Overwrites the accessor's counter. runBackup calls it once, before any step adjusts the
   * counter.
   */
  private final void setTotalSize(long total)
  {
  	this.localStore.setNumDeltaMade(total);
  }

  /**
   * Static so that code holding an Uploader can set its private stop status. Returns the value it
   * set.
   */
  static final String updateStopStatus(Uploader uploader, String status)
  {
  	uploader.stopStatus = status;
  	return status;
  }

  /**
   * The only writer of cancelled. Setting it to true stops each loop before its next entry and
   * makes most write helpers return at once.
   */
  static final boolean updateCancelled(Uploader uploader, boolean cancelled)
  {
  	uploader.cancelled = cancelled;
  	return cancelled;
  }

}  //End of class definition
