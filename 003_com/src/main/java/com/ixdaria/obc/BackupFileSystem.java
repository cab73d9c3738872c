package com.ixdaria.obc;

import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BackupFileSystem
    extends BackupSetIndex
    implements BackupSetConstants, DeltaConfig
{
    protected BackupSetSource owner; // Needed to access contained replicators
    protected AbstractFileEntry replicator; // The associated replicator for this backup set
    private String shortName;
    private String backupSetId;
    private String backupSetLabel;
    private boolean retainOld;

    protected BackupFileSystem(String label, String setId, String name, boolean bFreeSpaceKeeper, BackupSetSource owner,
                               String indexDirPath, GeneralEventBroadcaster eventHandler)
        throws CorruptedIndexException, BackupInitException
    {
        // Without an owner, the file store passed up is null and replicator stays null.
        super(label, setId, ( owner==null ? null : owner.getFileStore() ), indexDirPath, eventHandler);
        this.shortName=FileUtil.getName(label);
        this.backupSetId=setId;
        this.backupSetLabel=name;
        this.retainOld=bFreeSpaceKeeper;
        this.owner=owner;
        if(this.owner != null)
            this.replicator = owner.getReplicator();
    }
    
    /**
     * Format the CRC of the client path as four hex bytes.
     * 
     * @param clientPath
     *            String
     * @return String
     */
    public final static String formatHexId(String clientPath)
    {
        StringBuffer sbHexId = new StringBuffer(32);
        // Only the low 32 bits of the CRC are used, one byte per group. Example: 0x1A2B3C04 gives
        // 0x1a, 0x2b, 0x3c and 0x04 joined by HEX_SEPARATOR, each padded to two lower-case digits.
        long crc = getCrc(clientPath);
        long crcThis = (crc >> 24) & 0xff;
        long crcThis1 = (crc >> 16) & 0xff;
        long crcThis2 = (crc >> 8) & 0xff;
        long crcThis3 = crc & 0xff;
        
        sbHexId.append("0x");
        // Pad leading zeros to ensure each hex number is two digit
        if(crcThis < 16) sbHexId.append("0");
        sbHexId.append(Long.toHexString(crcThis));
        sbHexId.append(BackupSetConstants.HEX_SEPARATOR);
        sbHexId.append("0x");
        if(crcThis1 < 16) sbHexId.append("0");
        sbHexId.append(Long.toHexString(crcThis1));
        sbHexId.append(BackupSetConstants.HEX_SEPARATOR);
        sbHexId.append("0x");
        if(crcThis2 < 16) sbHexId.append("0");
        sbHexId.append(Long.toHexString(crcThis2));
        sbHexId.append(BackupSetConstants.HEX_SEPARATOR);
        sbHexId.append("0x");
        if(crcThis3 < 16) sbHexId.append("0");
        sbHexId.append(Long.toHexString(crcThis3));
        return sbHexId.toString();
    }

    public final static String buildMarkerName(String clientPath, String fileType, String backupByJob)
    {
    	if( "D".equals(fileType) || "I".equals(fileType))
    		return new StringBuffer().append(Long.toString(getCrc(clientPath))).append(".").append(backupByJob).append('.').append("del").toString();
    	
    	if( "C".equals(fileType) || "CD".equals(fileType))
    		return new StringBuffer().append(Long.toString(getCrc(clientPath))).append(".").append(backupByJob).append('.').append("chk").toString();
    	
    	return Long.toString(getCrc(clientPath));
    }
    
    /**
	* Build local storage path for backup file. Translate internal client
	* path so that the files are well stored in the file system.
	 *
	 * @param localIndexDir File
	 * @param backupn String
	 * @param clientPath String
	 * @return File
	 */
    public final static File resolveStorageDir(File localIndexDir,
			                        String backupn, String clientPath)
	{
		File backupDir = new File(localIndexDir, backupn);
		// A null or empty path maps to the fixed directory root under the job directory. Any other
		// path maps to its hex CRC directory, so distinct paths with the same CRC share a
		// directory.
		if ((clientPath == null) || "".equals(clientPath))
		{
			return new File(backupDir, "root");
		}
		else
		{
			return new File(backupDir, formatHexId(clientPath));
		}
	}
    
    /**
     * List file names under the given directory.
     *
     * @param diskStore FileStore - If provided, will be used
     * @param localPath File - will directly use this path if diskStore is null.
     * @return Collection of file names
     */
    public final static Collection listChildNames(
    		FileStore diskStore, File localPath) throws IndexException
    {
	    Collection colFiles = new ArrayList();
	    // A given diskStore takes precedence, and localPath must then be non-null. With neither
	    // set, or when listFiles returns null, the result is empty.
	    if (diskStore != null)
	    {
	    	colFiles = diskStore.listFiles(localPath.getPath());
	    }
	    else if (localPath != null)
	    {
	    	File[] files = localPath.listFiles();
	    	if (files != null)
	    	{
	    		colFiles = Arrays.asList(files);
	    	}
	    }

	    // Returns a fresh mutable list for an empty listing.
	    if (colFiles.isEmpty()) return new ArrayList(1);

	    ArrayList al = new ArrayList(colFiles.size());
	    Iterator iter = colFiles.iterator();
	    while (iter.hasNext())
	    {
	    	Object obj = iter.next();
	    	IndexEntry entry = null;
	    	File file = null;
	    	// Elements may be IndexEntry or File, and anything else is skipped. Only directory
	    	// names are returned.
	    	if (obj instanceof IndexEntry)
	    	{
	    		entry = (IndexEntry) obj;
	    	}
	    	else if (obj instanceof File)
	    	{
	    		file = (File) obj;
	    	}

	    	if (entry != null)
	    	{
	    		if (entry.isDirectory())
	    		{
	    			al.add(entry.getName());
	    		}
	    	}
	    	else
	    	{
                if (file != null && FileUtil.isDirectory(file))
                {
                    al.add(file.getName());
                }
	    	}
	    }

	    return al;
    }
        
    /**
     * Checks the file against the first full and the first differential
     * version of the same client path.
     */
    public final boolean canSkipCopy(BackupFile backupFile) throws AccessException, CorruptedIndexException{
    	// A null file or the root needs no copy.
    	if( backupFile == null || backupFile.isRoot())
    		return true; // root
    	
    	// A type F file is skipped exactly when something still references it.
    	if( backupFile.getFileType().equals("F"))
    		return backupFile.getReferenceCount() > 0 ? true : false;
    	
    	List fullFiles = new ArrayList(10);
    	List nonFullFiles = new ArrayList(10);
    	String backupnSetName = backupFile.getBackupSetName();
    	String clientPath = backupFile.getClientPath();
    	// Versions are collected from the parent's listing, keeping only the exact client path and
    	// skipping directories. A file may land in both lists.
    	FileIterator objFiles = iterateFiles(backupnSetName, FileUtil.getParent(clientPath));
		while (objFiles.hasNext())
		{
			BackupFile bf = (BackupFile)objFiles.next();
                        
                        if( bf.isDirectory() ) continue; // skip directories
                        
			if( !clientPath.equals(bf.getClientPath())) continue;
                        
			if( bf.isFull() ) fullFiles.add(bf);
			if( bf.isDifferential() ) nonFullFiles.add(bf);
		}

		// After sorting, index 0 is taken as the latest version.
		Collections.sort(fullFiles,BackupSetConstants.BACKUP_FILE_COMPARATOR);
		Collections.sort(nonFullFiles,BackupSetConstants.BACKUP_FILE_COMPARATOR);
		
		if( backupFile.isFull()){
			if( fullFiles.size() < 1) return true;
			BackupFile latest = (BackupFile)fullFiles.get(0);
			// Job strings compare lexicographically. A job equal to or after the latest one must
			// be copied.
			if( backupFile.getBackupJob().compareTo(latest.getBackupJob()) >= 0)
				return false;
		}
		
		if( backupFile.isDifferential()){
			if( nonFullFiles.size() < 1) return true;
			BackupFile latest = (BackupFile)nonFullFiles.get(0);
			if( backupFile.getBackupJob().compareTo(latest.getBackupJob()) >= 0)
				return false;
		}
		
		// A file that is neither full nor differential, or is older than the latest version, may
		// be skipped.
		return true;
    	
    }
                
    /**
     * Copy local backup file from another index file system.
     * 
     * @param fromBackupn String
     * @param fromPath String
     * @param toBackupn String
     * @param toPath String
     * @param fileType String
     * @param fromBackupByJob String
     * @param toBackupByJob String
     * @return BackupFile for the new file - copy already done, index entry already added.
     * Note: The caller have to add the file to current backup file queue.
     */
    public final BackupFile copy(String fromBackupn, String fromPath, 
    					 String toBackupn, String toPath, String fileType, String fromBackupByJob, 
					String toBackupByJob, ItemQueue itemQueue)
    {
      try
      {
        // Copying an entry onto itself does nothing. Job names compare ignoring case, paths
        // exactly.
        if (fromBackupn.equalsIgnoreCase(toBackupn)
			&& fromPath.equals(toPath))
        {
        	return null;
        }
		
        BackupFile fromBackupFile = findBackupFile(fromBackupn, fromPath, fileType, fromBackupByJob);
		if (fromBackupFile == null)
		{
			String sErrorMessage = "[BackupFileSystem.copy] Source file "
				+ "Job=''{0}'' ClientPath=''{1}'' Path=''{2}'' BackupByJob=''{3}'' does not exist.";
			sErrorMessage = MessageFormat.format(sErrorMessage, new Object[]
				{fromBackupn, fromPath, fileType, fromBackupByJob});
			throw new IOException(sErrorMessage);
		}

		File fromFile = fromBackupFile.getLocalFile();

		// A folder item without a data file has nothing to copy.
		if( fromFile == null && fromBackupFile.isDirectory())
			return null;
		
		String peerPath = BackupFile.encodePath(toPath);
		BackupFile toBackupFile = new BackupFile(fromBackupFile);
		// The copy keeps the source's backup-by job; toBackupByJob is used only for the parent
		// entries created next.
		toBackupFile.setBackupByJob(fromBackupByJob);
		toBackupFile.setClientPath(toPath);
		toBackupFile.setBackupSetName(toBackupn);
		// The index entry is added before any bytes are copied.
		addFile(toBackupn, toBackupFile);
		createEntry(toBackupn, peerPath, toBackupByJob);
			
		File toFile = toBackupFile.getLocalFile();	
		File toParentFile = toFile.getParentFile();
		// When fileHandler is set, it performs all storage access; otherwise local access goes
		// through FileUtil. The same choice repeats throughout the class.
		if ((fileHandler != null ? fileHandler.exists(toParentFile.getPath())
			: FileUtil.exists(toParentFile)) == false)
		{
			if (fileHandler != null)
			{
				fileHandler.ensureDirectory(toParentFile.getPath());
			}
			else
			{
				FileUtil.mkdirs(toParentFile);	
			}
		}
				
		// If the source data file is gone, both the new entry and the source entry are dropped
		// from the index before the error is thrown.
		if ((fileHandler != null ? fileHandler.exists(fromFile.getPath())
			: FileUtil.exists(fromFile)) == false)
		{	
			unindexFile(toBackupn, toPath, fileType, fromBackupByJob);
			unindexFile(fromBackupn, fromPath, fileType, fromBackupByJob);
						
			StringBuffer errMsg = new StringBuffer().append("[BackupFileSystem.copy] ")
						  .append("Source file ''{0}'' (Path ''{1}'') does not exist. ")
							.append("Index corrected.");
									
			throw new IOException(MessageFormat.format(errMsg.toString(),
				new Object[]{fromFile.getAbsolutePath(),fromPath}));
		}
		
		InputStream is = null;
		if (fileHandler != null)
		{
			is = fileHandler.openInputStream(fromFile.getPath());
		}
		else
		{
			is = new FileInputStream(fromFile);
		}
		
		try
		{
			int nRead = 0;
			OutputStream os = null;
			if (fileHandler != null)
			{
				os = fileHandler.openOutputStream(toFile.getPath(), false);
			}
			else
			{
				os = new FileOutputStream(toFile, false);
			}
			try
			{
				// Streams in 8 KB blocks; the output is opened with append set to false.
				byte[] buf = new byte[8192];
				while ((nRead = is.read(buf)) != -1)
				{
					os.write(buf, 0, nRead);
				}
			}
			finally
			{
				os.close();
			}
		}
		catch (Throwable e)
		{
			// Any failure is wrapped with both jobs and paths, reported to the event handler and
			// rethrown.
			String errMsg = "[BackupFileSystem.copy] Cannot copy backup file: Job={0} Path=''{1}'' -> Job={2} Path=''{3}''";
			IOException ioee = new IOException(MessageFormat.format(errMsg,
			new Object[]{fromBackupn, fromPath, toBackupn, toPath}));
			ioee.initCause(e);
			eventHandler.fireErrorEvent(ioee);
			unindexFile(toBackupn, toPath, fileType, fromBackupByJob);
			throw ioee;
		}
		finally
		{
			is.close();
		}
    	// The header and index entry are written only after the data copy has completed.
    	toBackupFile.setUpdateTime(System.currentTimeMillis());
    	writeIndex(toBackupFile);
    	saveIndexEntry(toBackupFile);
    		
    	if (itemQueue != null) {
    		itemQueue.addCurrentEntry(toBackupFile);
		}

    	return toBackupFile;
      }
      catch (Throwable e)
      {
    	// Rethrows the original exception, IOException included, although copy declares none.
    	// Callers that catch only runtime exceptions will not see checked ones here.
    	throw sneakyThrow(e);
      }
    }	
    
    protected final void removeBackupFileIndex( String clientPath, String backupn, String fileType, String backupJob )throws BfsException{
        // Unlike removeIndexEntry, a missing entry is an error here.
        BackupFile bf = findBackupFile(backupn,clientPath,fileType,backupJob);
        if( bf == null )
            throw new BfsException("[BackupFileSystem.removeBackupFileIndex] Unable to find backup file for "
                                    + " sFromJob='" + backupn + "'"
                                    + " sFromPath='" + clientPath + "'"
                                    + " sFromType='" + fileType + "'"
                                    + " sFromBackupByJob='" + backupJob + "'");
        removeIndexEntry(backupn,bf);
    }
    
    /**
     * Move local backup file. A non-empty folder item is silently not moved.
     *  
     * @param fromBackupn String
     * @param fromPath String
     * @param toBackupn String
     * @param toPath String
     * @param fileType String
     * @param fromBackupByJob String
     * @param toBackupByJob String - if null, the backup job of the source file is used
     * @param itemQueue ItemQueue - used to add the backup file in the current backup
     * 
     * Note: The caller have to add the file to current backup file queue.
     */ 
    protected final void moveFile(String fromBackupn, String fromPath, 
    							String toBackupn, String toPath, String fileType, 
    							String fromBackupByJob, String toBackupByJob, ItemQueue itemQueue) throws IOException
    {
    	// Non-empty folder items are left in place without error. With both flags false, doMove
    	// returns for them instead of throwing.
    	try
		{
			doMove(fromBackupn, fromPath, toBackupn, toPath, fileType,
				fromBackupByJob, toBackupByJob, itemQueue, false, false);
		}  
		catch (MoveNonEmptyFolderItem e){}    
    }
    
	/**
	 * Move local backup file.
	 * 
	 * @param fromBackupn
	 *            String
	 * @param fromPath
	 *            String
	 * @param toBackupn
	 *            String
	 * @param toPath
	 *            String
	 * @param fileType
	 *            String
	 * @param fromBackupByJob
	 *            String
	 * @param toBackupByJob
	 *            String - if null, the backup job of the source file is used
	 * @param itemQueue
	 *            ItemQueue - used to add the backup file in the current backup
	 * @param skipIfExists
	 *            boolean - true if it should not move when the destination
	 *            file exists in the backup set
	 * @param throwExIfNotEmpty
	 *            boolean - together with skipIfExists, throw when moving a non-empty folder item
	 *            
	 * Note: The caller have to add the file to current backup file queue.
	 */
	protected final void doMove(String fromBackupn, String fromPath,
		String toBackupn, String toPath, String fileType,
		String fromBackupByJob, String toBackupByJob, ItemQueue itemQueue, boolean skipIfExists, boolean throwExIfNotEmpty)
		throws IOException
	{
		BackupFile fromBackupFile = findBackupFile(fromBackupn, fromPath, fileType, fromBackupByJob);

		if (fromBackupFile == null)
		{
			String sErrorMessage = "[BackupFileSystem.move] File "
				+ "Job=''{0}'' ClientPath=''{1}'' Type=''{2}'' BackupByJob=''{3}'' does not exist.";		
			sErrorMessage = MessageFormat.format(sErrorMessage, new Object[]
				{fromBackupn, fromPath, fileType, fromBackupByJob});
			throw new SourceMissingException(sErrorMessage);
		}
				
		File fromFile = fromBackupFile.getLocalFile();

		// A missing data file is an error only for files. A folder item gets its index header
		// rewritten and the move goes on.
		if ((fileHandler != null ? fileHandler.exists(fromFile.getPath())
			: FileUtil.exists(fromFile)) == false)
		{
			if (fromBackupFile.isDirectory() == false){
				String errMsg = "[BackupFileSystem.move] Source file ''{0}'' (Path ''{1}'') does not exist.";

				throw new ClientException(MessageFormat.format(errMsg,
					new Object[]{fromFile.getAbsolutePath(),fromPath}));
			}
			else{
				writeIndex(fromBackupFile);
			}
		}
		
		// Only non-incremental children make a folder non-empty here. A non-empty folder throws
		// MoveNonEmptyFolderItem only when both skipIfExists and throwExIfNotEmpty are set;
		// otherwise the method returns without moving anything.
		if (fromBackupFile.isDirectory()){ // Moving a folder item
			
			if( !hasNoChildren(fromBackupn, fromPath, false)){
				if( skipIfExists && throwExIfNotEmpty )
					throw new MoveNonEmptyFolderItem();					
				else{
					String warning = "[BackupFileSystem.move] Moving non-empty directory Job=''{0}'' ClientPath ''{1}'' "
		                             + "ServerPath=''{2}'' not allowed.";
					MessageFormat.format(warning, new Object[]{fromBackupn,fromPath,fromBackupFile.getLocalFile().getPath()});
					return;
				}
			}	
		}
		
		// The size is read before the move and applied to the destination after it, so the moved
		// file keeps the source length.
		long length = (fileHandler != null ? fileHandler.getSize(fromFile.getPath())
			: FileUtil.getSize(fromFile));
		String peerPath = BackupFile.encodePath(toPath);
		BackupFile toBackupFile = new BackupFile(fromBackupFile);
		toBackupFile.setClientPath(toPath);
		toBackupFile.setBackupSetName(toBackupn);
		// With skipIfExists, an already indexed destination ends the call before any index or disk
		// change.
		if (skipIfExists == true && findIndexedFile(toBackupn, toBackupFile) != null)
		{
			return;
		}

		// Creates the destination's parent entries. Without toBackupByJob, they take the source's
		// backup job.
		if (toBackupByJob == null)
		{
			createEntry(toBackupn, peerPath, fromBackupFile.getBackupJob());
		}
		else
		{
			createEntry(toBackupn, peerPath, toBackupByJob);
		}
		
		// Flag to indicate the operation will log delete or not 
		boolean addItemDelete = true;
		
		// True when the source path sorts at or before the path the replicator is on. The
		// replicator is then non-null, since comparePathPriority returns false without one.
		boolean moveFileOutOfPriority = isReplicated( fromFile.getAbsolutePath());
		
		if( moveFileOutOfPriority ){
			try{
				boolean blnReplicationMessagePrinted = false;
				// Polls once a second while the replicator is sending this very file, and reports
				// that only once. Any exception, an interrupt included, ends the wait and the move
				// goes on.
				while (replicator.getCurrentFile().equals(fromFile.getAbsolutePath())){
					if (blnReplicationMessagePrinted == false)
					{
						blnReplicationMessagePrinted = true;
						eventHandler.fireInfoEvent(fromFile.getAbsoluteFile() + " is"
							+ " being replicated. Waiting for replication of that file to complete...");
					}
					Thread.sleep(1000);
				}
			}
			catch (Exception e){}		
		}
		
		// The move is logged as a delete only when no replicator is running in priority mode. The
		// other case is a source that already sorts before the replication path and is not queued
		// as a priority path.
		if( replicator != null && replicator.isRunning() && replicator.isPriorityMode()){
			if( moveFileOutOfPriority){ 
				if( replicator.hasPriorityPath( fromFile.getAbsolutePath()))					
					addItemDelete = false;
			}
			else
				addItemDelete = false;					
		}
		
		try
		{
			// addFileNoLog differs only in deleting a replaced entry's local file through
			// java.io.File. A MessageException is ignored so the move proceeds.
			if ( addItemDelete )				
				addFile(toBackupn, toBackupFile);
			else
				addFileNoLog(toBackupn, toBackupFile);
		}
		catch (MessageException e)
		{}
		
		File toFile = toBackupFile.getLocalFile();
		File toParentFile = toFile.getParentFile();

		boolean isParentExists = true;
		boolean isToFileExists = true;
		boolean blnMove = false;
		
		if( fileHandler != null)
			isToFileExists = fileHandler.exists(toFile.getPath());
		else
			isToFileExists = FileUtil.exists(toFile);
		
		// A data file already at the destination is deleted before the move. Otherwise the
		// destination's parent directory is created if missing.
		if( isToFileExists ){
			// Clean up file if toFile exists in backup set
			if( BackupSetConstants.LOG_DUPLICATE_CLEANUP ){
				StringBuffer msg = new StringBuffer();
				msg.append("user = '").append(getBackupJobName())
					.append("' backup set = '").append(getLabel())
					.append("', full path = '").append(toBackupFile.getClientPath())
					.append("', file type = '").append(toBackupFile.getFileType())
					.append("', run in backup job = '").append(toBackupFile.getBackupSetName())
					.append("', backup job = '").append(toBackupFile.getBackupJob())
					.append("', full backup job = '").append(toBackupFile.getFullBackupJob())
					.append("', CDP = '").append(skipIfExists ? "Y" : "N")
					.append("'");
				
				eventHandler.fireInfoEvent(new StringBuffer()
					.append("Delete duplicated file in retention area = ")
					.append(toFile.getAbsolutePath())
					.append(", ")
					.append(msg.toString())
					.toString());						
			}
			
			if( fileHandler != null )
				fileHandler.delete(toFile.getPath());
			else
				FileUtil.delete(toFile);
		}else{
			// Create parent dir if toFile does not exist in backup set
			if (fileHandler != null)
					isParentExists = fileHandler.exists(toParentFile.getPath());
			else
				isParentExists = FileUtil.exists(toParentFile);
		
			if (isParentExists == false){
				if (fileHandler != null)
					fileHandler.ensureDirectory(toParentFile.getPath());
				else
					FileUtil.mkdirs(toParentFile);	
			}
		}		
		
		boolean blnRpsIsReplicatingFile = false;
		int RpsIsReplicatingFileCheck = 0;
		// never set, so the "exists already" message stays silent
		boolean blnDestinationChecked = false;
		
		if( BackupSetConstants.DEBUG_REPLICATION){
			if( replicator != null){
				eventHandler.fireInfoEvent(new StringBuffer().append("BackupSet ID = ").append(backupSetId)
				 .append(". from = ").append(fromFile.getAbsolutePath())
				 .append(", to = ").append(toFile.getAbsolutePath())
				 .append(", replicating = ").append( replicator.getReplicationPath())
				 .append(", logDelete = ").append( addItemDelete )
				 .append(", from file replicated = ").append( moveFileOutOfPriority )
				 .toString());
			}
		}
		
		// At most two attempts are made, and the second runs whenever the first fails. Before the
		// retry, replication is stopped if the replicator was sending the source.
		do
		{			
			if( replicator != null && replicator.isRunning() && replicator.isPriorityMode()){
				if( moveFileOutOfPriority){
					if (replicator.hasPriorityPath( fromFile.getAbsolutePath())){						   		
						// A source that is already past the replication point and queued as
						// priority is copied through the file handler rather than renamed. Its
						// priority entry then moves to the destination path.
						if ( fileHandler != null )
							blnMove = fileHandler.copy(fromFile.getPath(), toFile.getPath(), false);
						else
							blnMove = FileUtil.rename(fromFile, toFile);
												
						if( blnMove ){
							replicator.removePriorityPath( fromFile.getAbsolutePath());
							replicator.addPriorityPath( toFile );								
						}
					}else{
						if ( fileHandler != null )
							blnMove =  fileHandler.rename(fromFile.getPath(), toFile.getPath());		
						else
							blnMove = FileUtil.rename(fromFile, toFile);
						
						// A renamed file whose parent does not sort at or before the replicator's
						// parent directory gets its next replication time set to now.
						if (blnMove && isPriorityPath(toFile.getAbsolutePath()) == false)
						{
							toBackupFile.setReplicationTime( System.currentTimeMillis()); // Set next replication time												
						}
																
					}	
				}
				else 
				{
					// Both values are taken before the move. A timestamp of -1 means the
					// replicator holds none for the source; any other value is carried to the
					// destination path.
					boolean priority = isPriorityPath(toFile.getAbsolutePath());				
					long timestamp = replicator.getTimestamp( fromFile.getAbsolutePath()); // get old timestamp
					
					if ( fileHandler != null)
						blnMove = fileHandler.copy(fromFile.getPath(), toFile.getPath(), false);								
					else
						blnMove = FileUtil.rename(fromFile, toFile);
					
					if( blnMove ){
						if( timestamp > -1){
							// carry the timestamp over to the new path
							replicator.removeTimestamp(fromFile.getAbsolutePath());
							replicator.setTimestamp(toFile.getAbsolutePath(), timestamp);											
						}
						
						// Add backup to priority queue if necessary 
						if( priority ) {
							if( BackupSetConstants.DEBUG_REPLICATION){	
								eventHandler.fireDebugEvent(new StringBuffer().append("Adding ").append(toFile.getAbsolutePath())
		    							.append(" to priority path").toString());					
							}
							replicator.addPriorityPath( toFile );
							if( replicator.hasPriorityPath( fromFile.getAbsolutePath()))
								replicator.removePriorityPath( fromFile.getAbsolutePath());
						}
					}
				}
			}else{
				if (fileHandler != null)
					blnMove =  fileHandler.rename(fromFile.getPath(), toFile.getPath());	
				else	
					blnMove =  FileUtil.rename(fromFile, toFile);	
			}
			
			if (blnMove == false)
			{
				if (fileHandler != null)
				{
					isParentExists = fileHandler.exists(toParentFile.getPath());
				}
				else
				{
					isParentExists = FileUtil.exists(toParentFile);
				}
				
				if (isParentExists == false && BackupSetConstants.DEBUG)
				{
					eventHandler.fireDebugEvent(new StringBuffer().append("BackupSet ID = ").append(backupSetId)
						.append(". [BackupFileSystem.move] Parent directory '")
						.append(toParentFile.getPath())
						.append("' does not exist.").toString());
				}
				
				if (fileHandler != null)
				{
					isToFileExists = fileHandler.exists(toFile.getPath());
				}
				else
				{
					isToFileExists = FileUtil.exists(toFile);
				}
				
				if (blnDestinationChecked && BackupSetConstants.DEBUG)
				{
					eventHandler.fireDebugEvent(new StringBuffer().append("[BackupFileSystem.move] Destination file '")
						.append(toFile.getPath()).append("' exists already.").toString());
				}
				
				boolean isFromFileExists = true;
				if (fileHandler != null)
				{
					isFromFileExists = fileHandler.exists(fromFile.getPath());
				}
				else
				{
					isFromFileExists = FileUtil.exists(fromFile);
				}
				
				if (isFromFileExists == false && BackupSetConstants.DEBUG)
				{
					eventHandler.fireDebugEvent(new StringBuffer().append("[BackupFileSystem.move] Source file '")
						.append(fromFile.getPath()).append("does not exist.").toString());
				}
									
				
				// check whether RPS is replicating the file
				if (isToFileExists && blnDestinationChecked == false && replicator != null && replicator.isRunning())
				{
					String replicatingFilePath = replicator.getCurrentFile();
					
					if (BackupSetConstants.DEBUG)
					{						
						eventHandler.fireDebugEvent(new StringBuffer().append("[BackupFileSystem.move] RPS is replicating file")
						.append(replicatingFilePath).toString());
					}					
					// Replication is stopped only when the replicator's current file equals the
					// source path. The flag set here makes the destination a priority path after a
					// successful retry.
					if (replicatingFilePath.equals(fromFile.getPath()))
					{
						if (BackupSetConstants.DEBUG)
						{
							eventHandler.fireDebugEvent(new StringBuffer().append("[BackupFileSystem.move] File '")
								.append(toFile.getPath())
								.append("' is being replicated by RPS. Asking RPS to stop sending file...").toString());
						}
						if(owner != null)
							owner.stopReplication( replicator );
						
						blnRpsIsReplicatingFile = true;
					}
				}
			}
			
			RpsIsReplicatingFileCheck++;
		}		
		while (blnMove == false && RpsIsReplicatingFileCheck < 2);
		
		if (blnMove && blnRpsIsReplicatingFile)
		{
			if (BackupSetConstants.DEBUG)
			{
				eventHandler.fireDebugEvent(new StringBuffer().append("[BackupFileSystem.move] File '").append(toFile.getPath()).append("' is moved. Asking RPS to send new file...").toString());
			}
			if( replicator != null)
				replicator.addPriorityPath( toFile );
		}
		
		if (blnMove == false && BackupSetConstants.DEBUG)
		{
			eventHandler.fireDebugEvent(new StringBuffer().append("[BackupFileSystem.move] Still unable to move file '").append(toFile.getPath()).append("'. The file maybe used by another process.").toString());
		}
			
		// The index header file follows the entry to the destination path, replacing any file
		// already there. This happens only when the data move succeeded.
		String fromFileIndexPath = fromBackupFile.getIndexFile().getPath();
		String toFileIndexPath = toBackupFile.getIndexFile().getPath();
		File fromFileIndexFile = new File(fromFileIndexPath);
		boolean blnExistsBachupFileIndex = true;
		if( fileHandler != null){
			blnExistsBachupFileIndex = fileHandler.exists(fromFileIndexPath);
		} else {
			blnExistsBachupFileIndex = FileUtil.exists(fromFileIndexFile);
		}

		if (blnMove && blnExistsBachupFileIndex)
		{
			File toFileIndexFile = new File(toFileIndexPath);
			boolean blnExistsTargetBackupFileIndex = true;
			if( fileHandler != null){
				blnExistsTargetBackupFileIndex = fileHandler.exists(toFileIndexPath);
			} else {
				blnExistsTargetBackupFileIndex = FileUtil.exists(toFileIndexFile);
			}

			if (blnExistsTargetBackupFileIndex)
			{
				if( fileHandler != null){
					fileHandler.delete(toFileIndexPath);
				}else{
					FileUtil.delete(toFileIndexFile);
				}
			}
			
			if( fileHandler != null)
				fileHandler.rename(fromFileIndexPath, toFileIndexPath);			
			else
				FileUtil.rename(fromFileIndexFile, toFileIndexFile);	
		}
				
		if (blnMove == false)
		{
			removeIndexEntry(toBackupn, toBackupFile);
			String errMsg = "[BackupFileSystem.move] Cannot move backup file: "
				+ "Job=''{0}'' Path=''{1}'' -> Job=''{2}'' Path=''{3}''";

			throw new IOException(MessageFormat.format(errMsg,
				new Object[]{fromBackupn, fromFile.getPath(), toBackupn, toFile.getPath()}));
		}

		// On success, the new header is written, the size restored, the destination saved and the
		// source unindexed, in that order.
		toBackupFile.setUpdateTime(System.currentTimeMillis());
		writeIndex(toBackupFile);
		if (fileHandler != null)
		{
			fileHandler.setLength(toFile.getPath(), length);
		}
		else
		{
			FileUtil.setLength(toFile, length);
		}
		saveIndexEntry(toBackupFile);
		removeIndexEntry(fromBackupn, fromBackupFile);
		
		if (itemQueue != null)
		{
			// The queue gets the destination as a current entry and the source as an item.
			itemQueue.addCurrentEntry(toBackupFile);
			itemQueue.addItem(fromBackupFile);
		}
	}
    
    /**
     * List the backup files under the given start path.
     * 
     * @param sBackupSetName String
     * @param sStartPath String
     * @return FileIterator
     */
    public final FileIterator iterateFiles(String sBackupSetName, String sStartPath)
		throws AccessException, CorruptedIndexException
    {
    	SearchFilter objSearchFilter = new SearchFilter();
    	return listFiles(sBackupSetName, sStartPath, objSearchFilter);
    }
    
    /**
     * Find backup files by specify "Path filtering specification".
     * If no specification is given, the files under the start path are listed.
     * 
     * @param sBackupSetName String - The index (entity) name
     * @param sStartPath String
     * @param searchFilter SearchFilter
     * @param sPathFilteringSpec String
     * @return FileIterator
     */
    public final FileIterator iterateFilesFiltered(String sBackupSetName, String sStartPath, SearchFilter searchFilter, String sPathFilteringSpec)
		throws AccessException, CorruptedIndexException
    {
    	// A non-empty spec ignores sStartPath and returns all versions of the spec path, from the
    	// oldest to the newest key of type F.
    	if (sPathFilteringSpec != null && sPathFilteringSpec.length() > 0)
        {
            // Find version files
            BackupFile oStartBackupFile = BackupFile.createOldest(sPathFilteringSpec, "F");
            BackupFile oEndBackupFile = BackupFile.createNewest(sPathFilteringSpec, "F");
        
            BackupFileKey oStartByteKey = new BackupFileKey(sBackupSetName, oStartBackupFile);
            BackupFileKey oEndByteKey = new BackupFileKey(sBackupSetName, oEndBackupFile);
            
            return listBackupFiles(sBackupSetName, oStartByteKey, oEndByteKey, true, searchFilter);
        }
    	
    	return listFiles(sBackupSetName, sStartPath, searchFilter);
    	
	}

	/**
     * Only find indexed versions of the given client path.
     * 
     * @param sBackupSetName - the backup set Name to fetch the file info
     * @param sClientPath - the client path of the file (or folder) to check for version
     * @param fileType - the type of file
     */
    public final FileList listVersions (String sBackupSetName, String sClientPath, String fileType) 
		throws AccessException, CorruptedIndexException
    {
		return listVersionsInternal(sBackupSetName, sClientPath, fileType);
    }
    
    public final FileList listVersionsInternal (String sBackupSetName, String sClientPath, String fileType)
		throws AccessException, CorruptedIndexException
    {
        BackupFile oStartBackupFile = BackupFile.createOldest(sClientPath, fileType);
        BackupFile oEndBackupFile = BackupFile.createNewest(sClientPath, fileType);

        FileList listBackupFiles = new FileList(BackupFile.helper);
        
        // The key range covers every version of the path, and the fourth argument is false only
        // for type T. Entries of other paths, or no longer indexed, are dropped.
        FileIterator objFiles = listBackupFiles(sBackupSetName, new BackupFileKey(sBackupSetName, oStartBackupFile), new BackupFileKey(sBackupSetName, oEndBackupFile), false == "T".equals(fileType), null); 

        while (objFiles.hasNext())
        {
            BackupFile backupFile = (BackupFile)objFiles.next();
            if (backupFile.getClientPath().equals(sClientPath) == false
                || backupFile.isIndexed() == false)
            {
                continue;
            }

            backupFile.setIndexRoot(getIndexDir().getPath());
            File objFile = backupFile.getLocalFile();
            listBackupFiles.add(backupFile);
        }

        return listBackupFiles;
    }  
	
	/**
     * Find the local backup file by specifying 
     * the client path and file type.
     * 
     * @param sJobName String
     * @param sClientPath String
     * @param sFileType String 
     * @param sBackupByJob String
     * @return BackupFile
     */
    public final BackupFile findBackupFile(
        String sJobName, String sClientPath, String sFileType, String sBackupByJob)
		throws CorruptedIndexException
    {
        // A null path or type yields null rather than an exception.
        if (sClientPath == null || sFileType == null) return null;

        BackupFile oBackupFile = null;
        BackupFile oStartBackupFile = BackupFile.createOldest(sClientPath, sFileType);
        oStartBackupFile.setFileType(sFileType);
        oStartBackupFile.setBackupByJob(sBackupByJob);
        
        // Returns the first stored entry at or after the oldest key for this path, type and
        // backup-by job, and only if it is still indexed.
        oBackupFile = getFirstBackupFile(sJobName, oStartBackupFile);
        if (oBackupFile == null || oBackupFile.isIndexed() == false)
        {
            return null;
        }

        oBackupFile.setIndexRoot(getIndexDir().getPath());
        File objFile = oBackupFile.getLocalFile();

        return oBackupFile;
    }
    
    public final BackupFile findIndexedFile(String indexName, BackupFile ref) 
    	throws CorruptedIndexException{
		BackupFile backupFile = null;
		backupFile = getFirstBackupFile(indexName, ref);
		if (backupFile != null && backupFile.isIndexed())
		{
			backupFile.setIndexRoot(getIndexDir().getPath());
			return backupFile;
		}
		return null;
    }
        
    public final FileIterator listAll(String n) throws AccessException, CorruptedIndexException {
    	try{
    		// A BackupException is printed and null returned, so callers must handle null.
    		return iterateFiles(n,null);	
    	}catch(BackupException e){
    		e.printStackTrace();
    	}
    	return null;
    }
  
    public final void saveIndexEntry(BackupFile backupFile)throws AccessException, CorruptedIndexException
    {
    	updateBackupFile(backupFile.getBackupSetName(), backupFile);
    }
    
  /**
   * Find latest full backup or the first full backup among different versions
   * according to the client path.
   *
   * @param backupn String
   * @param clientPath String
   * @param firstOrLast String
   * @return BackupFile
   */
    public final BackupFile findLatestVersion(String backupn, String clientPath, String firstOrLast)
		throws AccessException, CorruptedIndexException
    {
        BackupFile objRetBackupFile = null;
        BackupFile objFirstBackupFile = null;
        BackupFile objLastBackupFile = null;

        if (clientPath == null)
        {
            return null;
        }

        FileList listBackupFiles = listVersionsInternal(backupn, clientPath, "F");

        Iterator iter = listBackupFiles.iterator();
        while (iter.hasNext())
        {
            BackupFile objBackupFile = (BackupFile)iter.next();
            
            if (objBackupFile.isIndexed() == false)
            {
                continue;
            }
            
            // Later entries overwrite earlier ones. The FIRST result is the last full version in
            // list order, and LAST is the last full or differential one. Any firstOrLast other
            // than LAST, null included, selects the full version; with no indexed versions the
            // result is null.
            if (objBackupFile.isFullVersion())
            {
                objFirstBackupFile = objBackupFile;        
                objLastBackupFile = objBackupFile;        
                continue;
            }

            if(objBackupFile.isDifferentialVersion()) {
                objLastBackupFile = objBackupFile;        
            }
        }
        
        if("LAST".equals(firstOrLast))
        {
            objRetBackupFile = objLastBackupFile;
        }
        else
        {
            objRetBackupFile = objFirstBackupFile;
        }

        return objRetBackupFile;

    }
    
    /**
     * 
     * Create a local backup file in the backup catalog.
     * 
     * @param backupn String
     * @param clientPath String
     * @param backupJob String
     * @return BackupFile
     * @throws IOException
     */
    public final BackupFile createEntry(String backupn, String clientPath, String backupJob)
		throws IOException
    {
    	return createIndexEntry(backupn, clientPath, backupJob, "", "", "");
    }

    /**
	* Create a local directory entry in the backup catalog, creating
	* the parent entries first if needed.
	 *
	 * @param backupn String
	 * @param clientPath String
	 * @param backupJob String
	 * @param reserved01
	 * @param reserved02
	 * @param reserved03
	 * @return BackupFile
	 * @throws IOException
	 */
      public final BackupFile createIndexEntry(String backupn, String clientPath, String backupJob, 
      		String reserved01, String reserved02, String reserved03)
		throws IOException
     {
        if (clientPath == null)
        {
            return null;
        }

        boolean blnDuplicateFolder = true;
        String synchronizedBackup = "0";
        // An existing folder entry for the path is returned unchanged, so repeated calls create
        // nothing new.
        BackupFile indexEntry = findBackupFile(backupn, clientPath, "T", "");
        if(indexEntry != null)
        	return indexEntry;
                
        String parentPath = BackupFile.encodePath(clientPath);        
        // Parent entries are created first, recursively, until encodePath returns null. They carry
        // the fixed job string below rather than backupJob.
        if (parentPath != null)
        {
        	String parentMakeUpRecordTimeStamp = new String("1970-01-01-00-00-00");
        	createIndexEntry(backupn, parentPath, parentMakeUpRecordTimeStamp, reserved01, reserved02, reserved03);
        }
        
        BackupFile newEntry = new BackupFile(fileHandler, "T",
        	backupJob,
        		clientPath,
        			synchronizedBackup,
        			0L,
             			"",
             				blnDuplicateFolder,
        			          "400",
             			             1536L,
                                     0L,
             					       backupn,
                                       -1,
                                       -1,
             							 "",
                                       "",
             							 "",
             							 "",
             							 "",
             							 "",
             							 "",
                                         reserved01,
                                         reserved02,
                                         reserved03,
                                         "");
        newEntry.setReplicationTime(System.currentTimeMillis());
        
        // A MessageException from addFile is ignored, and the header is still written.
        try
        {
        	addFile(backupn, newEntry);
        }
        catch (MessageException e)
        {}
        
        writeIndex(newEntry);
        
        return newEntry;
    }
    
    /**
     * Remove the local backup file index but keep the 
     * backup file on local.
     * 
     * @param backupn String
     * @param clientPath String
     * @param fileType String
     * @param backupJob String
     * @return BackupFile
     */
    public final BackupFile unindexFile(String backupn, String clientPath, String fileType, String backupJob)
		throws CorruptedIndexException
    {
        if (clientPath == null)
        {
            return null;
        }
        
        // The key matches the oldest entry for this path, type and job. Null is returned when no
        // entry is found.
        BackupFile objBackupFile = BackupFile.createOldest(clientPath, fileType);
        objBackupFile.setFileType(fileType);
        objBackupFile.setBackupByJob(backupJob);
        
        objBackupFile = removeIndexEntry(backupn, objBackupFile);

        return objBackupFile;
    }
    
    public final boolean deleteBackupFile(BackupFile backupFile, String caller)
    {
        boolean deleted =  deleteFile(backupFile.getLocalFile().getPath(),caller);
        String index = backupFile.getIndexFile().getPath();

        // True only when the data file and, if present, its index file were both deleted.
        if( ( fileHandler != null ? fileHandler.exists(index) : FileUtil.exists(backupFile.getIndexFile()))){
            deleted &= deleteFile(index,caller);
        }

        return deleted;
    }
    
    public final boolean deleteFile(String path,String caller)
    {
	if (BackupSetConstants.DEBUG)
	{
		String strCallingThread = Thread.currentThread().getName();
		eventHandler.fireDebugEvent(new StringBuffer().append(strCallingThread)
			.append("[BFS.deleteFile]").append(" CalledBy [").append(caller).append("]")
			.append(" Path='").append(path).append("'").toString());
	}
		
	File fileToDelete = new File(path);
	boolean blnDeleted = (fileHandler != null ? fileHandler.delete(path)
		: FileUtil.delete(fileToDelete));		
	
    	// On failure, if the replicator is sending this exact path, it is stopped and the delete
    	// is retried once. A file that was already absent still returns false.
    	if (blnDeleted == false)
    	{
        boolean blnExistsBachupFile = true;
        if ( fileHandler != null )
        {
	    	blnExistsBachupFile = fileHandler.exists(path);
	    }
	    else
	    {
	    	blnExistsBachupFile = FileUtil.exists(fileToDelete);
    	}	
    	
        if (blnExistsBachupFile == false && BackupSetConstants.DEBUG)
        {
            eventHandler.fireDebugEvent(new StringBuffer().append("[BackupFileSystem.deleteFile] File '")
              .append(path).append("' does not exist.").toString());
        }
        
        if (blnExistsBachupFile == true && replicator != null &&
        	replicator.isRunning() &&	
        	replicator.getCurrentFile().equals( path ))
        {
        	if (BackupSetConstants.DEBUG)
	    {
	    	eventHandler.fireDebugEvent(new StringBuffer().append("[BackupFileSystem.deleteFile] File '")
		    .append(path)
		    .append("' is being replicated by RPS. Asking RPS to stop sending file...")
		    .toString());
	    }
            
            if(owner != null)
		owner.stopReplication( replicator );
            
            if (fileHandler != null)
	    {
	    	blnDeleted = fileHandler.delete(path);
	    }
	    else
	    {
	    	blnDeleted = FileUtil.delete(fileToDelete);
	    }
    	    
	    if (blnDeleted)
	    {
		if (BackupSetConstants.DEBUG)
		{
	    		eventHandler.fireDebugEvent(new StringBuffer().append("[BackupFileSystem.deleteFile] File '")
		    		.append(path)
		    		.append("' is deleted.")
		    		.toString());
        	}
	    }
	    else
	    {
	    	if (BackupSetConstants.DEBUG)
	    {
	    	eventHandler.fireDebugEvent(new StringBuffer().append("[BackupFileSystem.deleteFile] Still unable to delete file '")
		    	.append(path).append("'. The file may be used by another process.").toString());
    		}
    	}		
    }
    	}
    	
    	return blnDeleted;
    }            
    
    /**
     * Delete a backup file. A non-empty directory is only deleted with its
     * children when recursive is set. The queue contains the files
     * to be deleted from the destination server.
     * 
     * @param sJobName String
     * @param backupFile
     *            BackupFile
     * @param queue
     *            ItemQueue
     * @param recursive
     *            boolean - delete the children of a non-empty directory
     * @return boolean
     * @throws AccessException 
     * @throws CorruptedIndexException 
     */
    public final boolean deleteRecursive(String sJobName, BackupFile backupFile, ItemQueue queue, boolean recursive) 
    	throws AccessException, CorruptedIndexException {
    	boolean deleted = true;

		if (backupFile == null)
		{
			return false;
		}

		String clientPath = backupFile.getClientPath();

		// A file entry is unindexed, then deleted, and queued only when the deletion succeeded.
		if (backupFile.isFileEntry())
		{
			removeIndexEntry(sJobName, backupFile);
			deleted = deleteBackupFile(backupFile, "BFS.delete");

			if (deleted && queue != null) {
				queue.addItem(backupFile);
			}

			return deleted;
		}
		else if (isEmptyDirectory(sJobName, clientPath) == false)
		{
			// Without recursive, a non-empty directory is left untouched.
			if (recursive == false)
			{
				return false;
			}

			FileIterator fileIterator = iterateFiles(sJobName, clientPath);
			while (fileIterator.hasNext())
			{
				BackupFile backupFile_chile = (BackupFile) fileIterator.next();
				// Children go first. A failed child does not stop the rest, but it makes the
				// result false.
				deleted &= deleteRecursive(sJobName, backupFile_chile, queue, recursive);
			}
		}

		// Directories are unindexed and deleted without being queued.
		removeIndexEntry(sJobName, backupFile);
		deleted &= deleteBackupFile(backupFile, "BFS.delete");		
		
		return deleted;
	}
    
    public final BackupFile removeIndexEntry(String backupn, BackupFile backupFile)
		throws CorruptedIndexException
    {
        if (backupFile == null)
        {
            return null;
        }
        BackupFile dbBackupFile = getFirstBackupFile(backupn, backupFile);
        if (dbBackupFile == null){
            return null;
        }
        // The stored entry is marked unindexed before it is removed, and that entry is returned.
        dbBackupFile.setIndexed(false);
        deleteFromIndex(backupn, dbBackupFile);

        return dbBackupFile;
    }
    
    public final boolean isEmptyDirectory(String sBackupSetName, String sParentPath)
		throws AccessException, CorruptedIndexException
    {
        return hasNoChildren(sBackupSetName,sParentPath,true);
    }

    public final boolean hasNoChildren(String sBackupSetName, String sParentPath, boolean includingIncrementals)
		throws AccessException, CorruptedIndexException
    {
		FileIterator fileIterator = listFiles(sBackupSetName, sParentPath, null);
		
		while (fileIterator.hasNext())
		{
			BackupFile file = (BackupFile) fileIterator.next();
			if (file.isIndexed() == true)
			{
				// With includingIncrementals false, only entries flagged non-incremental count as
				// children.
				if (includingIncrementals == false && !file.isNonIncremental())
				{
					continue;
				}
					
				String parentPath = BackupFile.encodePath(file.getClientPath());
				// A child is an indexed entry whose encoded path equals sParentPath. A null
				// sParentPath matches entries whose encoded path is null.
				if (sParentPath == null && parentPath == null)
				{
					return false;
				}// for root files
				else if (parentPath != null && parentPath.equals(sParentPath))
				{
					return false;
				}// for sub-directories
			}
		}
		return true;
    }
    
    public final Collection getFileNames(
    ) throws IndexException
    {
    	// Names of the directories directly under the index directory.
    	return listChildNames(fileHandler, getIndexDir());
    }
    
    public final String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append("[BackupSetSystem]")
    	  .append("[")
    	  .append(shortName)
    	  .append("(")
    	  .append(backupSetId)
    	  .append(")")
    	  .append("]");
    	return sb.toString();
    }
    
    /**
     * Add file to index system without using the file handler to remove a replaced entry.
     * @param title
     * @param bf
     * @return
     * @throws BfsException
     */
    public final boolean addFileNoLog(String title, BackupFile bf) throws BfsException{
    	// Same as addFile, except that a replaced entry's local file is deleted through
    	// java.io.File.
    	return addFileInternal(title, bf, true, false,true,false);
    }
    
    /**
     * Add file to index system.
     */
    public final boolean addFile(String sJobName, BackupFile backupFile)
			throws BfsException {
			return addFileInternal(sJobName, backupFile, true, false, true, true);	
		}
		
    /**
     * Add file to index system.
     * 
     * @param sJobName
     * @param backupFile
     * @param blnIgnoreDuplication - allow an existing entry of the same file to be replaced
     * @param blnReplaceOnlyNewer - replace an existing entry only if the new backup job is not older
     * @param blnUpdateFileTable - look up the existing entry and pick a free index file name
     * @param blnReleventHandlerStore - use the file handler to remove a replaced entry
     */
    public final boolean addFileInternal(String sJobName, BackupFile backupFile, 
    	boolean blnIgnoreDuplication, boolean blnReplaceOnlyNewer, boolean blnUpdateFileTable, boolean blnReleventHandlerStore) throws BfsException
    {
		try {
            
            	if (backupFile == null || backupFile.getClientPath() == null)
                return false;

            String clientPath = backupFile.getClientPath();
            // The index file name comes from the client path CRC and, for types D, I, C and CD,
            // from the backup job. Files sharing an encoded path share one directory from
            // resolveStorageDir.
            String fileName = buildMarkerName(clientPath,backupFile.getFileType(),backupFile.getBackupJob());
    
            File newIndexFile = resolveStorageDir(getIndexDir(),sJobName,BackupFile.encodePath(clientPath));
            File newIndexFileName = null;
            
            if (blnUpdateFileTable)
            {
				BackupFile dbBackupFile = null;
				// Differential entries skip this lookup, so for them an existing entry is replaced
				// only through the name probe below.
				if(backupFile.isDifferential() == false && backupFile.isDifferentialVersion() == false){
					dbBackupFile = getFirstBackupFile(sJobName, backupFile);
				}
				
				if (dbBackupFile != null && dbBackupFile.isIndexed())
				{
					dbBackupFile.setIndexRoot(getIndexDir().getPath());
					
					int nCompare = backupFile.getBackupJob().compareTo(dbBackupFile.getBackupJob());
					// Replacement is allowed when duplicates are ignored and either newer-only is
					// off or the new job string sorts at or after the stored one. Job strings
					// compare lexicographically.
					boolean blnFileBackuped = blnIgnoreDuplication && (blnReplaceOnlyNewer == false || nCompare >= 0);
					if (blnFileBackuped == false)
					{
						// Throw exception to inform caller for backup file duplication
						StringBuffer errMsg = new StringBuffer()
						.append("Backup file (")
						.append(backupFile.toString())
						.append(") exists in index already");

						throw new BfsException(errMsg.toString());
					}

					// silently remove the old entry so that we can
					// replace it with the new entry
					deleteFromIndex(sJobName,dbBackupFile);

					// The replaced entry's local file is removed too. With blnReleventHandlerStore
					// false it is deleted through java.io.File, even when a file handler is set.
					File fileRemovedOldEntry = dbBackupFile.getLocalFile();
					if (fileHandler != null && blnReleventHandlerStore)
					{
						if (fileHandler.exists(fileRemovedOldEntry.getAbsolutePath()))
						{
							fileHandler.delete(fileRemovedOldEntry.getAbsolutePath());
						}
					}
					else if (fileRemovedOldEntry.exists())
					{
						fileRemovedOldEntry.delete();
					}
				}
	
				// Probes fileName, then fileName.1, fileName.2 and so on, for example 12345.J.del,
				// then 12345.J.del.1, until a name is free or may be reused. A suffix is skipped
				// only when the existing file belongs to another client path, because paths with
				// the same CRC map to the same name.
				int nOrder = 0;
				while (true)
				{
					String indexFileName = fileName;
					if (nOrder != 0)
					{
						indexFileName = new StringBuffer(fileName).append(".").append(Integer.toString(nOrder)).toString();
					}
					newIndexFileName = new File(newIndexFile, indexFileName);
				
					// stop at the first index file name that is not used yet
					if (fileHandler != null ? !fileHandler.exists(newIndexFileName.getPath())
						: !newIndexFileName.exists())
					{
						break;
					}

					BackupFile bf;
					try
					{
						bf = new BackupFile(newIndexFileName, fileHandler);
					}
					catch (IOException e)
					{
						// the header cannot be read, so the corrupted index file is
						// deleted and its name is reused
						if (fileHandler != null)
						{
							fileHandler.delete(newIndexFileName.getPath());
						}
						else
						{
							newIndexFileName.delete();
						}

						StringBuffer errMsg =
							new StringBuffer().append("[BackupFileSystem.addFile]")
								.append(" Header of file ")
								.append(newIndexFileName.getAbsoluteFile())
								.append(" is corrupted. ")
								.append("It is now deleted.");

						Exception rre = new Exception(errMsg.toString(), e);
						eventHandler.fireErrorEvent(rre);
						// The corrupted file is gone, so its name is used for the new entry.
						break;
					}

					// the named index file can be read, check the client path for consistency
					if (bf.getClientPath().equals(backupFile.getClientPath()))
					{
						int nCompare = backupFile.getBackupJob().compareTo( bf.getBackupJob() );
						boolean blnFileBackuped = blnIgnoreDuplication && (blnReplaceOnlyNewer == false || nCompare >= 0);

						if (blnFileBackuped)
						{
							// silently remove the old index file
							if (fileHandler != null)
							{
								fileHandler.delete(newIndexFileName.getPath());
								break;
							}
							newIndexFileName.delete();
							break;
						}

						// Throw exception to inform caller for duplication
						StringBuffer errMsg =
							new StringBuffer().append("[BackupFileSystem.addFile] The same backup file, ServerPath=")
								.append(backupFile.getLocalFile().getPath())
								.append(", ClientPath=")
								.append(backupFile.getClientPath())
								.append(", exists already. It should not be added again.");

						throw new MessageException(errMsg.toString());
					}
					nOrder++;
				}
            	}
            	else
            	{
	        	// Without the table update, the entry keeps its current file name, placed under
	        	// the directory computed above.
	        	backupFile.setIndexRoot(getIndexDir().getPath());
                	newIndexFileName = new File(newIndexFile, 
            		FileUtil.getName(backupFile.getLocalFile().getAbsolutePath()));
            	}

            // The entry is marked indexed and inserted only after a name is settled. A
            // BackupException from any step marks the whole index corrupted.
            backupFile.setLocalFile(newIndexFileName);
            backupFile.setIndexed(true);
            insertBackupFile(sJobName, backupFile);
            
            return true;
            
		} catch (BackupException e) {
			String errorMsg = setIndexCorrupted("[BackupFileSystem.addFile]");
			throw new CorruptedIndexException(errorMsg, e);
		}	    			    
	}	    
		    
    public final String getName2() {
    	return shortName;
    }
    
    public final String getLabel() {
    	return backupSetLabel;
    }
    
    public final String getSetId() {
    	return backupSetId;
    }
    
    public final File resolveFile(String objectIndexName) {
    	return new File(getIndexDir(),objectIndexName);
    }
        
    /**
     * True when the parent of path sorts at or before the parent of the replication path, by the
     * rule in comparePathPriority.
     */
    private final boolean isPriorityPath(String path)
	{
	    return comparePathPriority(path, true);
	}

	/**
	 * True when path itself sorts at or before the replication path. For example, a/b and a/c both
	 * give true against replication path a/c.
	 */
	private final boolean isReplicated(String path)
	{
	    return comparePathPriority(path, false);
	}

	/**
	 *
	 * Determines if a specified path is higher, equal or lower in priority to the path being replicated
	 *
	 * @param path String
	 * @return boolean
	 */
	private final boolean comparePathPriority(String path, boolean isEqual)
	{
		// Without a replicator, or with an empty replication path, nothing counts as replicated or
		// as priority. With isEqual set, the parent directories of both paths are compared instead
		// of the paths themselves.
		if (replicator != null && !"".equals( replicator.getReplicationPath() ) ){

			// get parent path, if isEqual set to 'true'
			String replicator_path = isEqual ? FileUtil.getParent( replicator.getReplicationPath() ) : replicator.getReplicationPath();
			String test_path = isEqual ? FileUtil.getParent( path ) : path;

			if(replicator_path != null && test_path != null) {

				String support_front_slash;
				{
					StringBuffer sb = new StringBuffer(1);
					// The separator is taken from the tested path and used to split both paths.
					char slashChar = FileUtil.getSeparator(path);
					sb.append(slashChar) ;
					support_front_slash = sb.toString();
				}

				String[] rPath, tPath;
				rPath = StringUtil.split(replicator_path, support_front_slash);
				tPath = StringUtil.split(test_path, support_front_slash);
				int result;

				// Path components are compared pairwise from the root, and the first difference
				// decides. The result is true only when the replication path's component sorts
				// after the tested one. Example: against replication path a/c, the path a/b gives
				// true and a/d gives false.
				for( int i=0; i<rPath.length && i<tPath.length ; i++){
					// compare case sensitive unless the platform flags ask for case insensitive paths
					if (!SystemEnvironment.IS_WINDOWS && !SystemEnvironment.IS_MAC)
						result = rPath[i].compareTo(tPath[i]);
					else
						result = rPath[i].compareToIgnoreCase(tPath[i]);
					if(result != 0)
						return (isEqual == true) ? (result >= 0) : (result > 0);
				}

				// All shared components match here. The result is true whenever the replication
				// path has at least as many components as the tested path. Against replication
				// path a/c, both a/c and the prefix a give true, and a/c/d gives false.
				if(isEqual == true && rPath.length > tPath.length)
					return true;
				else if(rPath.length >= tPath.length)
					return true;
			}
		}

		return false;
	}

	public final void writeIndex(BackupFile backupFile) throws IOException{
		writeIndexTo(backupFile, null);
	}

	protected final void writeIndexTo(BackupFile backupFile, DataOutput out) throws IOException{
		backupFile.writeHeader( needsIndexFlush(backupFile), out );
	}

	private final boolean needsIndexFlush(BackupFile backupFile){

	    // A flush needs a running replicator and a file handler that supports replication. It then
	    // happens when the mode is 2, when the file's replication time is after the checkpoint, or
	    // when the file sorts at or before the replication path.
	    if (replicator == null)
	        return false;

	    if (!replicator.isRunning ())
	        return false;

	    if(fileHandler == null)
	    	return false;

	    if(!fileHandler.isReplicationSupported())
	    	return false;

	    if(replicator.getMode() == 2){
	    	return true;
	    }

	    if( backupFile.getReplicationTime() > replicator.getCheckpointTime())
	    	return true;

	    if(isReplicated( backupFile.getLocalFile().getAbsolutePath()))
	    	return true;

	    return false;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// T is erased, so the cast does no check at runtime and the original Throwable leaves
		// unchanged, checked or not. The declared return type only lets callers write throw
		// sneakyThrow(e), so the compiler sees the branch end.
		throw (T) thrown;
	}

}
