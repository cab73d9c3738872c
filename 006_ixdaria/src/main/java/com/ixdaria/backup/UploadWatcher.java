package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.BackupSetEventListener;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Class responsible for comparing the local files with the remotely
 * stored file list and building up the queue of files to be uploaded.
 */
public class UploadWatcher implements DeltaConstants{
	public static final String debugProperty3 = System.getProperty("com.ixdaria.obc.core.bset.hotUpload.debug");
	/**
	 * Tracing is on only when the property equals "true", ignoring case.
	 */
	public static final boolean debugEnabled3 = "true".equalsIgnoreCase(debugProperty3);

	private static final boolean fastScan = Platform.fastScanEnabled;

	protected BackupSetEventListener listener;
	private static ObcRes resources = AppContext.getObcRes();

	// Statistics
	private int pendingCount = 0;

	private BackupSetEvent event;
	private BackupSet backupSource;
	private BackupSetChangeFile fileQueue;
	private static String rootKey = "";
	private HashMap pendingMap = new HashMap();
	private boolean secondPass = false;

	private boolean cancelled = false;

	private BackupSource fileListProvider = null;

	private boolean fileQueueReady = false;

	/**
	 * Builds an UploadWatcher that reflects the detected changes in the given file queue.
	 *
	 * @param q The file queue in which changes should be reflected.
	 */
	public UploadWatcher (BackupSetChangeFile q, BackupSource fileListProvider, BackupSetEvent event)
	{
		// The listener sets cancelled on abort, success, completion or termination, which stops
		// the scan loops at their next check.
		listener = new UploadWatcherListener(this);

		fileQueue = q;
		this.event = event;
		this.fileListProvider = fileListProvider;

		// With source support, pending changes are committed at once and finishChangeTree is
		// skipped after the scan.
		fileQueueReady = q.hasSourceSupport();
		if (fileQueueReady)
			q.commitChanges();
	}

	/**
	 * Scans the given targets of the backup set with the local file scan enabled.
	 *
	 * @param set
	 *            The backup set to detect differences for.
	 * @param targets
	 *            The target files to scan.
	 */
	public void upload(BackupSet set, ArrayList targets) throws IOException
	{
		upload(set, targets, false);
	}

	/**
	 * Scans the given targets of the backup set.
	 *
	 * @param set
	 *            The backup set to detect differences for.
	 * @param targets
	 *            The target files to scan.
	 * @param noLocalFilesScan
	 *            If true, local entries are not queued and no progress messages are logged.
	 */
	public void upload(BackupSet set, ArrayList targets, boolean noLocalFilesScan) throws IOException
	{
		backupSource = set;
		scanLocalFiles(new SelectionEvaluator(targets, set.getIncludedPaths(), fileListProvider, set.isFullBackup()), noLocalFilesScan);
	}

	/**
	 * Method to scan differences between local files and remote files.
	 *
	 * @param sels
	 *            A list of files and folders that have been selected for
	 *            backup.
	 */
	public void scanLocalFiles(SelectionEvaluator sels, boolean noLocalFilesScan) throws IOException
	{
		// The listener is attached only while scanning and is removed in finally, even on
		// exceptions or cancellation.
		event.addListener(listener);
		
		if(!noLocalFilesScan){
			String action = resources.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", 
	 			 								resources.getMessage("BS_START_READ_LOCAL_FILES"));	
			BackupLogEvent ev = new BackupLogEvent();
			ev.message = action;
			ev.path = "";
			ev.progress = -1;
			event.fireLogBackupEvent(ev);
			event.fireLogInfoEvent(action);
		}
		
		try
		{			
			// Selected entries (level one) are scanned before the root pass (level zero). A
			// cancellation between passes skips the rest, including finishChangeTree.
			scanLevelOne(sels, noLocalFilesScan);
			if(cancelled) return;
			scanLevelZero(sels, noLocalFilesScan);
			if(cancelled) return;
			if (!fileQueueReady && backupSource.isFileType())
				fileQueue.finishChangeTree();
		}
		finally
		{
			if(!noLocalFilesScan){
				String action = resources.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", 
						resources.getMessage("BS_START_READ_LOCAL_FILES"));
				String TimeUsedMessage = resources.getMessage("BS_GENERAL_MSG", action, resources.getMessage("BS_COMPLETE"));
				event.fireLogInfoEvent(TimeUsedMessage);
				event.fireLogLocalInfoEvent(TimeUsedMessage);

				BackupLogEvent ev = new BackupLogEvent();
				ev.message = TimeUsedMessage;
				ev.path = "";
				ev.progress = -1;
				event.fireLogBackupEvent(ev);
			}
			event.removeListener(listener);
		}
	}

	/**
	 * Every remote entry still unread after the local walk has no local counterpart and is queued
	 * for deletion. finish() is reached only when the iterator is exhausted, not on cancel.
	 */
	private void removeRemainingFiles(SelectionEvaluator sels, FinishableIterator remoteFiles) throws BackupSetException
	{
		while(remoteFiles.hasNext())
		{
			// Check if the thread has been cancelled
			if(cancelled)
				return;

			BackupFileEntry bfe = (BackupFileEntry)remoteFiles.next();
			if(bfe != null)
			{
				BackupFileLocal bfer = new BackupFileLocal(bfe);

				if(debugEnabled3)
					System.out.println("[OnShallUpload_Watcher] [removeRemainFiles] Remote path= '"+bfer.getPath()+"'");

				//if Microsoft Windows Virtualization Client type, skip removing files which are not checked for selection
				if("Microsoft Windows Virtualization".equals(backupSource.getBackupType()))
				{
					String MSVM_Type = "Microsoft Windows Virtualization" + File.separator + FileOps.getTopLevel(bfer.getDirectory());
					// For virtualization sets, remote entries of a selected top-level VM directory
					// are kept, not deleted.
					if('T' == sels.flagForSelection(MSVM_Type)

								||	(bfer.getPath().endsWith(MSVMBackupHelper.configExtension)
								||	bfer.getPath().endsWith("components.xml")
								||	bfer.getPath().endsWith("writers.xml")) && 
								
								'T' == sels.flagForSelection("Microsoft Windows Virtualization" + File.separator + FileOps.getTopLevel(bfer.getDirectory()))
						)
						continue;
				}

				fileQueue.addToDelete(bfer);
				// If the remote file is a directory, perform recursive deletion
				if(bfer.isDirectory() && !bfer.isDelta())
				{
					removeBackupDir(sels, bfer.getPath());
				}
			}
		}
		remoteFiles.finish();
	}

	/**
	 * Queues every remote descendant of the path for deletion, depth first. With null sels nothing
	 * is spared; otherwise children flagged 'T' that are not exact selection matches are kept.
	 */
	private void removeBackupDir(SelectionEvaluator sels, String bfDeletedPath) throws BackupSetException
	{
		if(debugEnabled3)
			System.out.println("[OnShallUpload_Watcher] [removeBackupDir] Remote path= '"+bfDeletedPath+"'");

		//if Microsoft Windows Virtualization Client type
		if("Microsoft Windows Virtualization".equals(backupSource.getBackupType()))
		{
			removeVirtualizedDir(sels, bfDeletedPath);
			return;
		}

		//For other type
		BackupFileEntry bfe;
		Iterator it = fileQueue.findRemoteFile(bfDeletedPath);

		while(it.hasNext())
		{
			// Check if the thread has been cancelled
			if(cancelled)
				return;

			bfe = (BackupFileEntry)it.next();
			if(bfe == null)
				continue;
			String bfChildDeletedPath = bfe.getPath();
			BackupFileLocal bfer = new BackupFileLocal(bfe);

			if(sels!=null && 'T' == sels.flagForSelection(bfChildDeletedPath))
			{
				if('T' != sels.flagForSelectionMatch(bfChildDeletedPath))
				{
					continue;
				}
			}

			fileQueue.addToDelete(bfer);

			// Recurse into directories that are not delta entries
			if (bfer.isDirectory() && ! bfer.isDelta())
			{
				removeBackupDir(sels, bfChildDeletedPath);
			}
		}
	}

	/**
	 * Removes the remote entries under a Microsoft Windows Virtualization backup directory,
	 * skipping entries whose selection flag is 'T'.
	 *
	 * @param sels selected file
	 * @param bfDeletedPath the directory to be removed
	 **/
	private void removeVirtualizedDir(SelectionEvaluator sels, String bfDeletedPath) throws BackupSetException
	{
		// Recursion goes back through removeBackupDir, which sends virtualization sets here again
		// for each subdirectory.
		BackupFileEntry bfe;
		Iterator it = fileQueue.findRemoteFile(bfDeletedPath);

		while(it.hasNext())
		{
			// Check if the thread has been cancelled
			if(cancelled)
				return;

			bfe = (BackupFileEntry)it.next();
			if(bfe == null)
				continue;
			String bfChildDeletedPath = bfe.getPath();
			BackupFileLocal bfer = new BackupFileLocal(bfe);

			if(sels != null && 'T' == sels.flagForSelection(new StringBuffer().append("Microsoft Windows Virtualization").append(File.separator).append(bfChildDeletedPath).toString()) 
								|| (bfer.getPath().endsWith(MSVMBackupHelper.configExtension) 
								|| bfer.getPath().endsWith("components.xml")
								|| bfer.getPath().endsWith("writers.xml")) && sels != null && 'T' == sels.flagForSelection(new StringBuffer().append("Microsoft Windows Virtualization").append(File.separator).append(bfDeletedPath).toString()))
			{
				continue;
			}

			fileQueue.addToDelete(bfer);

			// Recurse into directories that are not delta entries
			if (bfer.isDirectory() && ! bfer.isDelta())
			{
				removeBackupDir(sels, bfChildDeletedPath);
			}
		}
	}

	private void scanLevelOne(SelectionEvaluator sels, boolean noLocalFilesScan) throws IOException
	{
		boolean isCompleted = false;

		int nextScanLevel = 1;

		// Keep scanning the first level backup entries until the scan has been completed
		while(!isCompleted && sels.hasMoreEntries())
		{
			// Each selection result is handled at level 1 until the evaluator has no more entries.
			handleEntry(nextScanLevel, sels, sels.nextResult(), noLocalFilesScan, false);
		}
	}

	private void scanLevelZero(SelectionEvaluator sels, boolean noLocalFilesScan) throws IOException
	{
		// Must be set before the root pass, since it changes how flagForPathWithLimit judges
		// paths.
		secondPass = true;

		// handle root
		handleEntry(0, sels, null, noLocalFilesScan, true);
	}

	/**
	 * Walks local children and remote entries together. Both are read in BackupFileKey order: a
	 * smaller local key is new, a smaller remote key is deleted, equal keys are compared for
	 * changes. Returns true when a selected descendant was found.
	 */
	public boolean handleEntry(int nextScanLevel, SelectionEvaluator sels, SelectionResult sr, boolean noLocalFilesScan, boolean isRootLevel) throws IOException
	{
		SourceHandle hLocalFile = null;
		FinishableIterator remoteFiles = null;
		TempStore s = null;
		String resultPath = null;
		boolean result = false;
		BackupFileLocal bfChild = null, bfRemote = null;

		// Each depth has its own store name, e.g. "local-file-list-level2", so nested calls never
		// share a temp file.
		String scanId = "local-file-list-level" + nextScanLevel;

		if(cancelled)
			return result;

		try{
			if(nextScanLevel == 0)
			{
				File newFileRoot = fileListProvider.getRootDir();
				File newFile = new File(newFileRoot,scanId + ".bdb");
				// A store left over from an earlier root pass is deleted before a new one is
				// opened.
				if (newFile.exists())
				{
					newFile.delete();
				}

				s = new TempStore(null, fileListProvider.getRootDir(), scanId, BackupFileKey.class, BackupFileLocal.class, true, true, "rw", 268435584, 512, (short)128, 320, (byte)9, 12, 12, 50000, 25000);
				hLocalFile = fileListProvider.openHandle(sels, s);
				if(fileQueue != null)
					remoteFiles = fileQueue.findRemoteFile(rootKey);
			}
			else
			{
				if(sr == null)
				{
					return result;
				}	

				if(!sr.shouldUpload && !sr.notCovered)
				{
					// do nothing here
				}
				else
				{
					BackupFileLocal localRoot = sr.item;

					String backupDirPath = fileListProvider.getItemName(localRoot);
					resultPath = fileListProvider.getItemPath(localRoot);

					// Unselected items return false without being listed.
					if(!fileListProvider.isSelected(localRoot))
						return result;

					if(fileQueue != null)
						remoteFiles = fileQueue.findRemoteFile(backupDirPath);

					String action = resources.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", 
										resources.getMessage("BS_START_READ_LOCAL_FILES"));
					BackupLogEvent ev = new BackupLogEvent();

					ev.message = action;
					ev.path = resultPath;
					ev.progress = -1;
					event.fireLogBackupEvent(ev);

					s = new TempStore(null, fileListProvider.getRootDir(), scanId, BackupFileKey.class, BackupFileLocal.class, true, true, "rw", 268435584, 512, (short)128, 320, (byte)9, 12, 12, 50000, 25000);
					hLocalFile = fileListProvider.createHandle(sels, localRoot, s);
				}
			}

			// Runs on after the handle is drained while a local child is still waiting to be
			// compared with later remote entries.
			while((fileListProvider.isHandleValid(hLocalFile)) || (bfChild != null))
			{
				String fileName;

				// Check if the thread has been cancelled
				if(cancelled)
					return result;

				// A new local child is read only once the last one is used up. It is kept across
				// loops while remote entries ahead of it are deleted.
				if(bfChild == null)
				{
					bfChild = (BackupFileLocal)fileListProvider.getHandleData(hLocalFile);

					String action = resources.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", 
									resources.getMessage("BS_START_READ_LOCAL_FILES"));
					String actionElement = fileListProvider.getItemPath(bfChild);
					BackupLogEvent ev = new BackupLogEvent();
					ev.message = action;
					ev.path = actionElement;
					ev.progress = -1;
					event.fireLogBackupEvent(ev);
					
					if(debugEnabled3)
						System.out.println("[OnShallUpload_Watcher] [handleEntryRecursively] bfLocalChild='"+actionElement+"'");
				}
				fileName = bfChild.getPath();

				// handle child
				char isHandled = sels.flagForPathWithLimit(fileName, secondPass);

				SelectionResult newSelResult = new SelectionResult(bfChild, true, false);
				// Below the root, a child not fully covered is kept only if recursion finds a
				// selected descendant; otherwise it is dropped.
				if (!isRootLevel && isHandled != 'T')
				{
					if(sels.flagForSelectionMatch(fileName) != 'T'){
						if(handleEntry(nextScanLevel +1, sels, newSelResult, noLocalFilesScan, isRootLevel)){
							isHandled = 'T';
							result = true;
						}else{
							bfChild = null;
							continue;
						}
					}
					else
						result = true;
				}

				boolean skipFile = false;

				// Skipped non-files use up no remote entry and are never compared.
				if(Platform.skipNonFiles)
				{
					if(!bfChild.isFile()) 
					{
						skipFile = true;
					}
				}
				
				if(!skipFile)
				{
					// Get the next remote file entry once required
					if((bfRemote == null) && (remoteFiles != null) && remoteFiles.hasNext())
					{
						BackupFileEntry bfe = (BackupFileEntry)remoteFiles.next();

						// An ignored remote entry is dropped and the same local child is compared
						// with the next one.
						if(bfe.isIgnored())
						{
							bfRemote = null;
							continue;
						}
						
						if(bfe != null)
						{
							bfRemote = new BackupFileLocal(bfe);
							if (bfe.isLink() && bfe.getLength() == -2)
								bfChild.setModified(true);
							if (debugEnabled3){
								System.out.println("[OnShallUpload_Watcher] [handleEntryRecursively] bfRemote='"+bfe.getPath()+"'");
							}
						}
					}

					BackupFileKey bfkLocalChild = (BackupFileKey)bfChild.getKey();

					if((bfRemote == null) || (bfkLocalChild.compareTo(((BackupFileKey)bfRemote.getKey())) < 0))
					{
						// file added
						if (noLocalFilesScan){
							;
						}
						else{
							fileQueue.addToNewTree(bfChild);
						}

						// Fully handled entries are not descended into.
						if(isHandled == 'T')
						{
							bfChild = null;
							continue;
						}

						handleEntry(nextScanLevel+1, sels, newSelResult, noLocalFilesScan, isRootLevel);
						bfChild = null;
					} 
					else if(bfkLocalChild.compareTo(((BackupFileKey)bfRemote.getKey())) > 0)
					{
						// file removed
						if(bfRemote.isProcessable())
						{
							//if Microsoft Windows Virtualization Client type, skip removing files which are not checked for selection
							if("Microsoft Windows Virtualization".equals(backupSource.getBackupType()))
							{
								// Config, components.xml and writers.xml files of a selected VM
								// are kept.
								if((bfRemote.getPath().endsWith(MSVMBackupHelper.configExtension) 
									|| bfRemote.getPath().endsWith("components.xml")
									|| bfRemote.getPath().endsWith("writers.xml")) && 'T' == sels.flagForSelection("Microsoft Windows Virtualization" + File.separator + FileOps.getTopLevel(bfRemote.getDirectory())))
								{
									bfRemote = null;
									continue;
								}
							}

							// The remote key sorts first, so it has no local counterpart. bfChild
							// stays pending for the next remote entry.
							fileQueue.addToDelete(bfRemote);

							if (bfRemote.isDirectory())
							{
								// A null sels removes every descendant without selection checks.
								removeBackupDir(null, bfRemote.getPath());
							}
						}
						else
						{
							event.fireWarnEvent(resources.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", 
							resources.getMessage("BS_SKIP_FILE"), bfRemote.getPath()));
						}
						bfRemote = null;
						continue;
					}
					else
					{
						// file exists on local file system 
						if(bfRemote.isProcessable())
						{
							if (!noLocalFilesScan){
								if ("FILE".equals(backupSource.getBackupType()))
								{
									// For "FILE" sets a type change is queued as a delete plus an
									// add, and the old directory's subtree is removed.
									if(isTypeChanged(bfChild, bfRemote))
									{
										//it had been changed its Type. delete old one then add new one.
										AppLog.log("BackupSetChangeFile", bfChild.getPath() + " is being change its Type");
										fileQueue.addToDelete(bfRemote);
										fileQueue.addToNewTree(bfChild);

										if(bfRemote.isDirectory())
										{
											removeBackupDir(null, bfRemote.getPath());
										}
										
									}
									else
										fileQueue.isModified(bfChild, bfRemote);
								}
								else
									fileQueue.isModified(bfChild, bfRemote);
							}

							if (isHandled == 'T')
							{
								bfChild = null;
								bfRemote = null;
								continue;
							}
							else
							{
								// for dir, continue to check child
								handleEntry(nextScanLevel+1, sels, newSelResult, noLocalFilesScan, isRootLevel);
							}
						}
						else
						{
							event.fireWarnEvent(resources.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", 
							resources.getMessage("BS_SKIP_FILE"), bfRemote.getPath()));
						}
						// reset
						bfRemote = null;
						// Matching keys use up both sides.
						bfChild = null;
					}
				}
				else
					bfChild = null;
			}

			// Any remaining remote file record is no longer present in the local
			// file system.
			if(bfRemote != null)
			{
				// A pending VM entry is deleted only when it is not selected.
				if("Microsoft Windows Virtualization".equals(backupSource.getBackupType()))
				{
					if(('T' != sels.flagForSelection("Microsoft Windows Virtualization" + File.separator + bfRemote.getPath())))
					{
						fileQueue.addToDelete(bfRemote);
					}
					else
						bfRemote = null;
				}
				else
				{
					fileQueue.addToDelete(bfRemote);
				}

				if(bfRemote != null && bfRemote.isDirectory())
				{
					removeBackupDir(null, bfRemote.getPath());
				}
			}
			// Handles the remote entries after the pending one.
			if(remoteFiles != null)
				removeRemainingFiles(sels, remoteFiles);
		}
		finally{
			// Closed on every exit, including early returns on cancel.
			if(s != null)
				s.close();
		}
		return result;

	}
	
	/**
	 * With the same entry type, only delta entries can differ, by name or time. When the remote
	 * type is -1, remote directories match local type 0 and remote files match local type 2.
	 */
	private boolean isTypeChanged(BackupFileLocal local, BackupFileLocal remote){
		if(remote.getEntryType()!=-1){
			
			if(local.getEntryType() == remote.getEntryType()){
				if(local.isDelta() && remote.isDelta()){
					return !local.getDeltaName().equals(remote.getDeltaName()) || local.getDeltaTime() != remote.getDeltaTime();
				}
				return false;
			}
			else
				return true;
		}else{
			if(remote.isDirectory() && local.getEntryType() == 0)
				return false;
				
			if(remote.isFile() && local.getEntryType() == 2)
				return false;

			return true;
		}
	}

	/**
	 * Lets the listener set the flag without a public setter. Returns the value set.
	 */
	static boolean setCancelled(UploadWatcher watcher, boolean cancelled)
	{
		watcher.cancelled = cancelled;
		return cancelled;
	}

	static BackupSource getFileListProvider(UploadWatcher watcher)
	{
		return watcher.fileListProvider;
	}
}
