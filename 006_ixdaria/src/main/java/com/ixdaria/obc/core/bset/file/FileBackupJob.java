/*
 * Runs a file backup over a FileStreamSource, acting as the request generator whose factory
 * methods build one task per queued operation (new, update, delete, move, copy, permission), each
 * bound to this job, its request context, the source and the optional MAPI manager. The
 * constructor hooks a JobLogListener onto the source's event handler and installs a
 * JobMessageListener as the inherited progress listener; stop() detaches the log listener again.
 * Progress goes to a local-copy or an upload rate tracker, chosen once by doLocalCopy. After
 * processing, logNewCounts reports the totals and removeJobs either generates deltas or drains the
 * source queue.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.event.LogListener;
import com.ixdaria.afc.event.ProgressListener;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.backup.AppConfig;
import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.BackupFileLocal;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.DeltaGenerator;
import com.ixdaria.backup.FileOperationType;
import com.ixdaria.obc.core.AppContext;

import java.io.InputStream;

/**
 * <p>File backup job that processes the file requests of a
 * {@link FileStreamSource}.</p>
 */
public class FileBackupJob extends FileRequestGenerator
{
	/** 
	 * The source of files.
	 */	
	private FileStreamSource source;
	private MAPIExMessageBackupManager manager;
	private int fileCount = 0;
	private long fileBytes = 0;
	private int dirCount = 0;
	private long dirBytes = 0;
	private long moveBytes = 0;
	public static long bytesTotal = 0;
	public static long bytesDone = 0;	

	/**
	 * Replaced in the constructor by the source's own handler, so events fired here and the log
	 * listener added to it share that one handler.
	 */
	public EventHandler jobEvent = new EventHandler();
	private boolean cancelled = false;	
	// logs progress messages and marks the job stopped when the source
	// reports a skipped, failed or completed transfer
	private ProgressListener messageListener = new JobMessageListener(this);
	// forwards log events of the source to the backup set event
	private LogListener logListener = new JobLogListener(this);
	
	public FileBackupJob(FileStreamSource srcJob, AppContext context, BackupSet set, String destinationId, BackupSetEvent sink, String bystor, boolean doLocalCopy)
	{
		this(srcJob, context, set, destinationId, sink, bystor, doLocalCopy, null);
	}

	public FileBackupJob(FileStreamSource srcJob, AppContext context, BackupSet set, String destinationId, BackupSetEvent sink, String bystor, boolean doLocalCopy, MAPIExMessageBackupManager man)
	{
		// The tracker is chosen once: doLocalCopy true gives a LocalCopyRateTracker (local copy
		// percent and LocalCopiedInfo events), false gives an UploadRateTracker.
		super(sink, set, destinationId, null, null, context, bystor, doLocalCopy, man, doLocalCopy ? (TransferRateTracker)new LocalCopyRateTracker(sink) : (TransferRateTracker)new UploadRateTracker(sink));
		jobEvent = srcJob.getJobEvent();
		// The listener stays registered on the source's handler until stop() removes it.
		jobEvent.addListener(logListener);
		// Routes the superclass's progress callbacks to messageListener.
		eventListener = messageListener;
		source = srcJob;
		manager = man;
		// With a MAPI manager the source is told to delete later; without one the source's setting
		// is left as it is.
		if (man != null)
			srcJob.setDeleteLater(true);
	}

	public void cleanupTempTables()
	{
		// Both local working tables, file requests and delta queue, are dropped from the backup
		// set's work directory.
		bfTable.deleteTempTable(backupSetSettings.getWorkDir(), "bfTableLocal");
		deltaQueue.deleteTempTable(backupSetSettings.getWorkDir(), "deltaQueueLocal");
	}

	public void markFinished()
	{
		// Setting cancelled makes isFinished() return true; queued NEW_LINK_FILE requests are then
		// removed from bfTable.
		cancelled = true;
		bfTable.removeByType(FileOperationType.NEW_LINK_FILE);
	}

	public void stop()
	{
		jobEvent.removeListener(logListener);
		super.stop();
	}

	protected boolean isFinished()
	{
		return cancelled;
	}

	/**
	 * Nothing needs to be done after all file requests have been processed.
	 */
	protected void fireNoMoreRequest()
	{
	}

	/**
	 *	Fires the totals of the new, updated, deleted and moved files.
	 */
	public void logNewCounts()
	{
	  // An aborted job reports no totals at all.
	  if (isAborted())
		  return;
		String numNew = messages.getMessage("BS_NEW_FILE_TOTAL", 
																				new Integer(requestSetManager.getNewFileCount()));
		jobEvent.fireInfoEvent(numNew);
		String numNewDir = messages.getMessage("BS_NEW_DIRECTORY_TOTAL", 
																					 new Integer(requestSetManager.getDeletedFileCount()));
		jobEvent.fireInfoEvent(numNewDir);		
		String numUpdate = messages.getMessage("BS_UPDATED_FILE_TOTAL", 
																					 new Integer(requestSetManager.getSkippedCount()));
		jobEvent.fireInfoEvent(numUpdate);
		// The permission/resource total is fired only for an active backup set or on Mac; on Mac
		// the resource message replaces the permission one, with the same count.
		if (backupSetSettings.isActive() || AppConfig.isMac)
		{			
			String numPerm = messages.getMessage("BS_EXTRA_LOCAL_UPDATED_FILE_PERMISSION_TOTAL", 
																					 new Integer(requestSetManager.getDeletedDirCount()));
			if(AppConfig.isMac)
			{
				numPerm = messages.getMessage("BS_EXTRA_LOCAL_UPDATED_FILE_RESOURCE_TOTAL", 
																					 new Integer(requestSetManager.getDeletedDirCount()));
			}
			jobEvent.fireInfoEvent(numPerm);
		}
		String numDel = messages.getMessage("BS_DELETED_FILE_TOTAL", 
																				new Integer(requestSetManager.getUpdatedFileCount()));
		jobEvent.fireInfoEvent(numDel);
		String numDeleteDir = messages.getMessage("BS_DELETE_DIRECTORY_TOTAL", 
																				new Integer(requestSetManager.getMovedCount()));
		jobEvent.fireInfoEvent(numDeleteDir);
		String numMovedDir = messages.getMessage("BS_MOVED_FILE_TOTAL", 
																				 new Integer(requestSetManager.getMovedDirCount()));
		jobEvent.fireInfoEvent(numMovedDir);
	}
	
	// returns the stream of the current version of the file,
	// or null when the file is not found
	protected InputStream openDeltaStream(String in, String out, String lastIndicator)
	{
	  String srcCategory;
	  // An indicator of "I" reads from the LAST category; any other value, null included, falls
	  // back to FULL. The lookup is always for the "Current" version.
	  if ("I".equals(lastIndicator))
	  	srcCategory = "LAST";
	  else
	  	srcCategory = "FULL";		
		BackupFile bfile = source.findFileByPath("Current", in, srcCategory);		
		if (bfile == null)
			return null;
		else
		{
		  // A file with a target is resolved once to that target; the resolved file is then opened
		  // and wrapped by isLinkOrDelta, which rethrows any open failure unchecked.
		  if (bfile.hasTarget())
		    bfile = source.resolveTarget(bfile.getTarget());			
			return source.isLinkOrDelta(bfile);
		}	
	}	

  public void removeJobs()
  {
    // With delta generation on, the source is handed to a DeltaGenerator; otherwise its queue is
    // processed with 1 and a null second argument, and a failure is only printed to standard
    // output with the user's name, not rethrown.
    if (generateDelta)	    
      new DeltaGenerator(jobContext, backupSetSettings, jobEvent).generate(source);
    else
      	try
	      {
          source.processQueue(1, null);
	      }
	      catch (Exception ex)
	      {
			    System.out.println("[removeJobs error] User='"+jobContext.getUser().getName()+"' "+ex.getMessage());
	      }
  }

  protected String getMovedFilesLabel()
  {
    return messages.getMessage("BS_GETTING_COPY_FILES");
  }

	//////////// request tasks for the backup job /////////
  
  protected FileBackupTask createNewFileTask(BackupFileLocal bfile)
  throws FileBackupException
  {
      return new NewFileBackupTask(
              this, bfile, requestContext, source, manager, macUtil);
  }

  protected FileUpdateBackup createUpdateFileTask(BackupFileLocal queued, String newIndicator)
  throws FileBackupException
  {
	  // Updates always use the Mac variant, which also receives macUtil, whatever the platform.
	  return new MacFileUpdateBackup(
	          this, queued, requestContext, newIndicator, source, manager, macUtil);
  }

  protected FileDeleteTask createDeleteFileTask(BackupFileLocal bfile)
  throws FileBackupException
  {
      return new LocalFileDeleteTask(this, bfile, requestContext, source, manager);
  }

  protected MovedFileProcessTask createMoveFileTask(BackupFileLocal bfile)
  throws FileBackupException
  {
      return new LocalMovedFileProcessTask(this, bfile, requestContext, source, manager);
  }

  protected UploadFileTask createCopyFileTask(BackupFileLocal bfile)
  throws FileBackupException
  {
      // Copy operations go to LocalCopyFileTask, which copies through the uploader and reports
      // local copy events instead of adding a copy request.
      return new LocalCopyFileTask(this, bfile, requestContext, source, manager);
  }

  protected UpdatePermissionTask createPermissionTask(BackupFileLocal bfile)
  throws FileBackupException
  {
      return new UpdatePermissionLocalTask(this, bfile, requestContext, source, manager);
  }
  
  // gives the event handlers of this package access to the source
  static FileStreamSource getSource(FileBackupJob job)
  {
  	return job.source;
  }

}
