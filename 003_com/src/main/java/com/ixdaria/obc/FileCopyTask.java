/*
 * Backup task that sends each category of changed files through the inherited request-generator
 * logic. For each category it creates a throwaway instance only to pick the request block class.
 * Unchanged files are batched here: each is wrapped in a FieldLengthParamList and packed into
 * blocks that are built by reflection with the next sequence number. A block is sent through the
 * event pipe when the next entry would not fit or when it already holds ten entries. A progress
 * listener stays attached to the backup-set event only while this runs, and the loop ends early
 * when the task is stopped.
 */
package com.ixdaria.obc;

import javax.crypto.NoSuchPaddingException;
import com.ixdaria.afc.event.BackupSetEvent;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

public class FileCopyTask extends RequestGenerator
{
	/**
	 * Registered on the backup-set event only for the duration of processExtraItemList.
	 */
	private BackupListener listener = new ProgressAdapter(this);
	
	private BackupSet backupSet;
	private String userName;
	private String uuid;
    private String backupSetId;
    private String nodeId;
    private long maxBlockSize;
	private EventPipe eventPipe;
	private SequenceCounter sequenceCounter;
	private BackupParams changeFile;
	private BackupSetEvent backupSetEvent;

	public FileCopyTask(DatabaseBackupSet backupTask, BackupSetEvent backupSetEvent, BackupSet backupSet, String nodeId, EventPipe eventPipe, SequenceCounter sequenceCounter, BackupContext context, String uuid)
	{
		super(backupTask, backupSetEvent, backupSet, nodeId, eventPipe, sequenceCounter, context, uuid);	
	    this.backupSet = backupSet;
        this.changeFile = backupTask;
        this.maxBlockSize = backupSet.getMaxBlockSize();
        this.backupSetEvent = backupSetEvent;
        this.eventPipe = eventPipe;
        this.userName = context.getRemoteAccount().getUserName();
        // Holds the remote account's domain name, which becomes the second constructor argument of
        // every block.
        this.uuid = context.getRemoteAccount().getDomainName();
        this.backupSetId = backupSet.getBackupSetId();
        this.nodeId = nodeId;
        this.sequenceCounter = sequenceCounter;	        
	}

	protected final void processNewFiles() throws NoSuchPaddingException, ErrorDetail, IOException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException
	{
		// The instance only supplies its class to processNewFileList; the other process methods
		// below use the same pattern for their own block classes.
		NewFileItem trialNewFileItem = new NewFileItem("", "", "", "", 0, getContext());	
		
		processNewFileList(trialNewFileItem.getClass());
	}

	protected final void processUpdatedFiles() throws IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
	{		
		UpdatedFileRequest trialUpdatedRequest = new UpdatedFileRequest("", "", "", "", 0, getContext());
		
		processUpdatedFileList(trialUpdatedRequest.getClass());
	}

	protected final void processDeletedFiles() throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
	{		
		DeletedFileEntry trialDeletedFileEntry = new DeletedFileEntry("", "", "", "", 0, getContext());
		
		processDeletedFileList(trialDeletedFileEntry.getClass());
	}
	
	protected final void processMovedFiles() throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
	{		
		MovedFileRecord trialMovedFileRecord = new MovedFileRecord("", "", "", "", 0, getContext());
		
		processMovedFileList(trialMovedFileRecord.getClass());
	}

	protected final void processExtraItems() throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
	{			
		CopyFileLogFile trialCopyFileLogFile = new CopyFileLogFile("", "", "", "", 0, getContext());
		
		processExtraItemList(trialCopyFileLogFile.getClass());
	}

	/**
	 * Sends the unchanged files of the change file in blocks.
	 *
	 * @param listRequestClass the block class to instantiate for each batch
	 */
	protected final void processExtraItemList(Class listRequestClass) throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
	{
		int fixedFileCount = 10;
		String label = "Current";
		int count = 0;
		BackupBlock block;
		String modules = nodeId;
		long usedBlockSize;
		Constructor blockCon;

		backupSetEvent.addListener(listener);
		try
		{		
			// If the user has asked for an interrupt, don't proceed any further
			if ( isStopped() )
			{
				return;
			}

			// Create the item list request object
			Class[] argClasses = 
					new Class[]{Class.forName("java.lang.String"), Class.forName("java.lang.String"), 
					Class.forName("java.lang.String"), Class.forName("java.lang.String"), 
					int.class, getContext().getClass()};
			
			// The block class needs a public constructor taking four Strings, an int and exactly
			// the context's runtime class, otherwise getConstructor throws NoSuchMethodException.
			blockCon = listRequestClass.getConstructor(argClasses);

			// The sequence number is boxed, and reflection unwraps it for the int parameter. Each
			// block, including every later one, takes a fresh value from the shared counter.
			block = (BackupBlock)blockCon.newInstance(userName, uuid, backupSetId, nodeId, new Integer(sequenceCounter.nextValue()), getContext());

			// Remaining space in the current block
			usedBlockSize = maxBlockSize - block.getSize();

			Iterator iter = changeFile.getUnchangedFileIterator();
			
			while (iter.hasNext())
			{
				// User interrupt?
				if ( isStopped() )
				{
					// A stop inside the loop returns without sending the partly filled block; the
					// finally block still removes the listener.
					return;
				}

				// Counted before logging, so the progress messages and current file number show
				// this item as done.
				processedCount++;

				// Get the next item
				BackupFile item = (BackupFile)iter.next();

				String path = item.getFileName();
				String mode_processname = path;
				String mode_processing  = messages.getMessage("BS_COPY_FILE_PROCESS");
				String processingMsg    = messages.getMessage("BS_GENERAL_COPY", label, path, modules, mode_processname);

				// Log the item
				KeyValueEntry log = new KeyValueEntry();
				log.key   = mode_processing;
				log.value = processingMsg;
				log.index = -1;
				backupSetEvent.fireLogBackupEvent(log);
				
				// Fire off the same message as a INFO message        
				String msg = messages.getMessage("BS_GENERAL_MSG", mode_processing, processingMsg);
				backupSetEvent.fireLogInfoEvent (messages.getMessage("BS_COUNT", new Integer(processedCount), new Integer(totalCount), msg));
				
				// Update the current file number
				backupSetEvent.fireSetCurrentFileNoEvent(new Integer(processedCount));
				
				FieldLengthParamList fieldlengthlist = new FieldLengthParamList(modules, label, path, modules, mode_processname, "400");
				
				// If the block is full, send it off
				// Also send the block after every 10 items
				if ( fieldlengthlist.getSize() > usedBlockSize || (count%fixedFileCount == 0 && count != 0) )
				{
					eventPipe.send(block);
					block = (BackupBlock)blockCon.newInstance(userName, uuid, backupSetId, nodeId, new Integer(sequenceCounter.nextValue()), getContext());
					count = 0;	// Reset the count for the new block
					usedBlockSize = maxBlockSize - block.getSize();
				}
				block.addFile(fieldlengthlist);
				// Can go negative when one entry is bigger than an empty block, and then the next
				// entry always starts a new block.
				usedBlockSize -= fieldlengthlist.getSize(); // Remaining size left in block
				count++;
				fieldlengthlist.finish();
			}

			// Sends the last partial block. An empty block is never sent, so when there are no
			// unchanged files nothing goes out.
			if ( !block.hasNoFiles() )
			{
				eventPipe.send(block);
			}
		}
		finally
		{
			// Runs on every exit, including the early returns for a stop and any reflection
			// exception.
			backupSetEvent.removeListener(listener);
		}
	}	

	/**
	 * Static accessor that gives classes in this package the task's event pipe.
	 */
	static final EventPipe getTransferManager(FileCopyTask copyTask)
	{
		return copyTask.eventPipe;
	}

}
