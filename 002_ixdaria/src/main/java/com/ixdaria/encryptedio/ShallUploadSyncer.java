package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.microsoft.MSVMManager;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.VirtualMachineFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Walks the local entries and the stored entries of each level side by side in key order, like a
 * merge. It records new, modified, type-changed and deleted entries in the change file.
 */
public class ShallUploadSyncer implements DeltaConstants
{
	final public static boolean debugEnabled3 = ObcLog.debugEnabled
			|| "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.bset.hotUpload.debug"));
	/**
	 * The event listener to handle events from the system.
	 */
	protected com.ixdaria.afc.event.EventListener2 listener = new SyncerEventListener(this);

	private static ObcRes obcRes = BackupContext.getObcRes();

	/**
	 * The event broadcaster / handler for backup/restore/sync process.
	 */
	private BackupSetEvent event;
	private BackupSet backupSet;

	/**
	 * The file store that records new, modified and deleted entries.
	 */
	private BackupSetChangeFile fileStore;

	/**
	 * Stored path that is listed for the root level.
	 */
	private static String rootPath = "";

	/**
	 * Set when the backup process is stopped or aborted.
	 */
	private boolean aborted = false;

	private BackupFileSource localFileManager = null;

	private boolean fileStoreReady = false;
	private boolean localCopy = false;

	private Random random = new Random();

	/**
	 * Clones of local file system objects, keyed by the canonical path of their target. When the
	 * target itself is recorded, the stored object is processed as well and its map entry is
	 * dropped.
	 */
	private HashMap localEntryMap = new HashMap();

	/**
	 * Filled from VMware folder nodes so that VMFILE_NODE paths stored under a VM name can be
	 * rewritten to use the uuid.
	 */
	private HashMap vmNameToUuid = new HashMap();

	/**
	 * Creates a ShallUploadSyncer object.
	 * 
	 * @param fileStore the store of backed-up entries and their changes.
	 * @param event the event broadcaster to notify the status of the backup process.
	 */
	public ShallUploadSyncer(com.ixdaria.obc.core.bset.file.BackupSetChangeFile fileStore,
			BackupFileSource localFileManager, BackupSetEvent event)
	{
		this(fileStore, localFileManager, event, false);
	}

	/**
	 * Creates a ShallUploadSyncer object.
	 * 
	 * @param fileStore the store of backed-up entries and their changes.
	 * @param event the event broadcaster to notify the status of the backup process.
	 */
	public ShallUploadSyncer(com.ixdaria.obc.core.bset.file.BackupSetChangeFile fileStore,
			BackupFileSource localFileManager, BackupSetEvent event, boolean localCopy)
	{
		this.fileStore = fileStore;
		this.event = event;
		this.localFileManager = localFileManager;
		// Availability is read only once, here; when the store is available, its tree is flushed
		// before any comparison.
		fileStoreReady = this.fileStore.isSourceAvailable();
		if (fileStoreReady)
			this.fileStore.flushTree();
		this.localCopy = localCopy;
	}

	/**
	 * Compares the given source paths with the file store.
	 */
	public void start(BackupSet backupSet, ArrayList sourcePaths) throws IOException
	{
		start(backupSet, sourcePaths, false);
	}

	/**
	 * Compares the given source paths with the file store.
	 */
	public void start(BackupSet backupSet, ArrayList sourcePaths, boolean onFilesInput)
			throws IOException
	{
		this.backupSet = backupSet;
		run(new SourceFileSelector(sourcePaths, backupSet.getSourcePaths(), localFileManager,
				backupSet.getFilterOptions()), onFilesInput);
	}

	/**
	 * Compares the selected local files with the file store and records the changes.
	 */
	public void run(SourceFileSelector sourceFileSelector, boolean onFilesInput) throws IOException
	{
		// The listener is only registered for this run and is removed in finally, so abort events
		// set the flag during the run only.
		event.addListener(listener);
		if (!onFilesInput)
		{
			String logMessage = obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
					obcRes.getMessage("BS_START_READ_LOCAL_FILES"));
			if (localCopy)
				logMessage = obcRes.getMessage("BS_GENERAL_MSG", obcRes.getMessage("BS_LOCAL_COPY"),
						logMessage);
			LogBackupEvent logBackupEvent = new LogBackupEvent();
			logBackupEvent.message = logMessage;
			logBackupEvent.localPath = "";
			logBackupEvent.progress = -1;
			event.fireLogBackupEvent(logBackupEvent);
			event.fireLogInfoEvent(logMessage);
		}

		try
		{
			// Top-level sources are handled before the root pass. The root pass then deletes
			// stored entries that have no local counterpart.
			handleLevelOne(sourceFileSelector, onFilesInput);

			if (aborted)
				return;

			handleRootEntries(sourceFileSelector, onFilesInput);

			if (aborted)
				return;

			// Commits only when the store was not available at construction and this backup set
			// requires one.
			if (!fileStoreReady && backupSet.requiresFileStore())
			{

				fileStore.commitChanges();
			}

		}
		finally
		{
			// This runs in finally, so the completion message is also logged after an abort or an
			// exception.
			if (!onFilesInput)
			{
				String prefix = obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
						obcRes.getMessage("BS_START_READ_LOCAL_FILES"));
				String logMessage = obcRes.getMessage("BS_GENERAL_MSG", prefix,
						obcRes.getMessage("BS_COMPLETE"));
				if (localCopy)
					logMessage = obcRes.getMessage("BS_GENERAL_MSG", obcRes
							.getMessage("BS_LOCAL_COPY"), logMessage);
				event.fireLogInfoEvent(logMessage);
				event.fireLogLocalInfoEvent(logMessage);
				LogBackupEvent logBackupEvent = new LogBackupEvent();
				logBackupEvent.message = logMessage;
				logBackupEvent.localPath = "";
				logBackupEvent.progress = -1;
				event.fireLogBackupEvent(logBackupEvent);
			}
			event.removeListener(listener);
		}
	}

	/**
	 * Records the remote entry, and the entries below it, as deleted unless the
	 * selection still covers it.
	 */
	private void removeEntry(SourceFileSelector sourceFileSelector, BackupFile bfRemote)
			throws BfsCopyException
	{
		if (bfRemote == null)
			return;

		String remoteFullPath = bfRemote.getFullPath();

		//Flag removing network drive if it is not available on the local machine
		if (fileStore.shouldSkipEmptyDrive((FileEntry) bfRemote))
		{
			if (debugEnabled3)
				ObcLog.debugLog("OnShallUpload_Watcher", "removeBackupFile",
						"Skip deleting network drive when it is not available " + remoteFullPath);
			return;
		}

		// Selection checks apply only when a selector is given. The recursive call below passes
		// null, so the children of a deleted folder are always deleted.
		if (sourceFileSelector != null && remoteFullPath != null)
		{
			if ("Microsoft Windows Virtualization".equals(backupSet.getBackupType()))
			{
				// Hyper-V paths are split on backslashes. A four-part path whose third part is
				// "Virtual Hard Disks" is a disk file, and it is kept while its selection path is
				// a link target.
				String[] path = StringUtil.split(remoteFullPath.trim(), "\\");
				int len = path.length;
				String vmSessionIdPath = new StringBuffer().append(
						"Microsoft Windows Virtualization\\").append(remoteFullPath).toString();
				if ("CLUSTER_TYPE".equals(bfRemote.getExtType())
						|| "SERVER_TYPE".equals(bfRemote.getExtType())
						|| "VM_TYPE".equals(bfRemote.getExtType()))
				{
					String localPath = null;
					// Cluster, server and VM nodes are kept while their upload flag is 'T'.
					if ('T' == sourceFileSelector.getUploadFlag(vmSessionIdPath))
						return;
					else
						localPath = null;
				}
				else if ((len == 4) && ("Virtual Hard Disks".equals(path[2])))
				{
					if (sourceFileSelector.isLinkTarget(MSVMManager.VMFileNode.getSelectionPath(vmSessionIdPath)))
						return;
				}
			}
			else if ("VMware Virtualization".equals(backupSet.getBackupType()))
			{
				if ("VMFOLDER_NODE".equals(bfRemote.getExtType()))
				{
					// Records name to uuid so that later VMFILE_NODE entries can be translated.
					Map vmInfo = VirtualMachineFile.deleteJobDir(bfRemote.getFilePermission());
					String vmName = (String) vmInfo.get("vmName");
					String uuid = (String) vmInfo.get("uuid");
					String vmFolderPhysical = (String) vmInfo.get("vmFolderPhysical");

					vmNameToUuid.put(vmName, uuid);

					String localPath = null;
					if ('T' == sourceFileSelector.getUploadFlag(uuid))
						return;
					else
						localPath = null;
				}
				else if ("VMFILE_NODE".equals(bfRemote.getExtType()))
				{
					// Rewrites the first segment from the VM name to its uuid and passes the last
					// segment through stripSnapshotSuffix before the link-target check. Only paths
					// whose VM name was seen are rewritten.
					String[] path = StringUtil.split(remoteFullPath.trim(), "/");
					if (vmNameToUuid.containsKey(path[0]))
					{
						path[0] = (String) vmNameToUuid.get(path[0]);
						path[path.length - 1] = GuestVm.stripSnapshotSuffix(path[path.length - 1]);

						String convertFullPath = "";
						for (int i = 0; i < path.length; i++)
						{
							if (i > 0)
								convertFullPath += "/";
							convertFullPath += path[i];
						}

						// delta upload vmdk file
						if (convertFullPath.endsWith(".vmdk"))
						{
							if (sourceFileSelector.isLinkTarget(convertFullPath))
								return;
						}
					}
				}
			}
			else if ('T' == sourceFileSelector.getUploadFlag(remoteFullPath))
			{
				if ('T' == sourceFileSelector.checkSelected(remoteFullPath))
				{
				}
				else
					return;
			}
		}

		//Remove sub folder
		if (bfRemote.isDir() && !bfRemote.isFileSystemObject())
		{
			Iterator iterator = fileStore.getFiles(remoteFullPath);
			while (iterator.hasNext())
			{
				if (aborted)
					return;
				FileEntry fe = (FileEntry) iterator.next();
				removeEntry(null, new BackupFile(fe));
			}
		}
		// Checked again so that a partly removed folder is not itself marked deleted.
		if (aborted)
			return;
		fileStore.addDeletedFile(bfRemote);

	}

	/**
	 * @param sourceFileSelector The source file selector
	 * @param remoteFiles The remote fileList
	 * @see #removeEntry(SourceFileSelector, BackupFile)
	 * @throws BfsCopyException
	 */
	private void removeRemainFiles(SourceFileSelector sourceFileSelector,
			com.ixdaria.encryptedio.ErrorReportingIterator remoteFiles) throws BfsCopyException
	{
		while (remoteFiles.hasNext())
		{
			if (aborted)
				return;
			FileEntry fileEntry = (FileEntry) remoteFiles.next();
			if (fileEntry != null)
			{
				BackupFile bfRemote = new BackupFile(fileEntry);
				if (debugEnabled3)
					ObcLog.debugLog("OnShallUpload_Watcher", "removeRemainFiles", "Remove Remain: "
							+ bfRemote.getFullPath());
				removeEntry(sourceFileSelector, bfRemote);
			}
		}
		// Iterator errors are reported only after it is drained; an abort returns before any
		// report.
		remoteFiles.reportErrors();
	}

	/**
	 * Replace a type-changed file.
	 * 
	 * @param bfLocal
	 *          The local entry that has changed its type.
	 * @param bfRemote
	 *          The remote entry that has changed its type.
	 */
	private void replaceTypeChangedFile(BackupFile bfLocal, BackupFile bfRemote)
	{
		/*
		 * The type change is handled as a deletion plus creation.
		 */
		if (bfLocal == null || bfRemote == null)
			return;
		if (aborted)
			return;

		if (debugEnabled3)
			ObcLog.debugLog("OnShallUpload_Watcher", "updateTypeChangedBackupFile", "DELETE + NEW: "
					+ bfRemote.getFullPath());

		// Recorded as a deletion followed by a new entry, in that order.
		fileStore.addDeletedFile(bfRemote);
		fileStore.addNewFile(bfLocal);
	}

	/**
	 * Handles each top-level source entry.
	 * 
	 * @param sourceFileSelector sourceFileSelector
	 * @param onFilesInput onFilesInput
	 * @throws IOException
	 */
	private void handleLevelOne(SourceFileSelector sourceFileSelector, boolean onFilesInput)
			throws IOException
	{
		boolean result = false;
		while (!result && sourceFileSelector.hasMoreSources())
		{

			FileCheckResult source = sourceFileSelector.nextFile();
			// Each top-level source is handled at level 1 with isRootDir false.
			handleEntry(1, sourceFileSelector, source, onFilesInput, false);

		}
	}

	/**
	 * Compares the root-level entries with the file store, then records the
	 * remaining stored entries as deleted.
	 * 
	 * @param sourceFileSelector the SourceFileSelector
	 * @param onFilesInput onFilesInput
	 * @throws IOException
	 */
	private void handleRootEntries(SourceFileSelector sourceFileSelector, boolean onFilesInput)
			throws IOException
	{
		// Level 0 with no source lists the root. With isRootDir true, every new folder met in this
		// pass is recorded no matter what checkSelected returns.
		handleEntry(0, sourceFileSelector, null, onFilesInput, true);
	}

	/**
	 * Compares the local entries of one level with the stored entries and
	 * recurses into folders.
	 * 
	 * @param level the depth level, 0 = root, 1 = top directories, ...
	 * @param sourceFileSelector the SourceFile
	 * @param source the local entry to handle
	 * @return true if a new entry was recorded at or below this level
	 * @throws IOException
	 */
	public boolean handleEntry(int level, SourceFileSelector sourceFileSelector,
			FileCheckResult source, boolean onFilesInput, boolean isRootDir) throws IOException
	{
		if (level == 0)
		{
			if (debugEnabled3)
				ObcLog.debugLog("OnShallUpload_Watcher", "handleEntryRecursively",
						"Handle ROOT; recursion level: " + level);
		}
		else if (source == null)
		{
			if (debugEnabled3)
				ObcLog.debugLog("OnShallUpload_Watcher", "handleEntryRecursively",
						"Return (entry = null); recursion level: " + level);
			return false;
		}
		else
		{
			BackupFile bfLocal = source.file;
			if (bfLocal == null)
			{
				String t = "Return (entry.bfLocal = null); recursion level: " + level;
				if (debugEnabled3)
					ObcLog.debugLog("OnShallUpload_Watcher", "handleEntryRecursively", t);
				return false;
			}
			// Entries already covered by an earlier pass are skipped so they are not handled
			// twice.
			if (sourceFileSelector.isPathCovered(bfLocal.getFullPath(), isRootDir))
			{
				String t = "Skip " + bfLocal.getFullPath() + " (already handled); recursion level: "
						+ level;
				if (debugEnabled3)
					ObcLog.debugLog("OnShallUpload_Watcher", "handleEntryRecursively", t);
				return false;
			}
			if (debugEnabled3)
				ObcLog.debugLog("OnShallUpload_Watcher", "handleEntryRecursively", "Handle "
						+ bfLocal.getFullPath() + "; recursion level: " + level);
		}

		EntryCursor localFiles = null;
		com.ixdaria.encryptedio.ErrorReportingIterator remoteFiles = null;
		BackupFileBdb localFileList = null;
		boolean entryChanged = false;

		// The random suffix gives each level its own temporary list, because a child level opens a
		// list while its parent's list is still open.
		String localFileListName = new StringBuffer().append("local-file-list-level").append(level)
				.append(random.nextInt()).toString();

		if (aborted)
			return entryChanged;

		try
		{
			if (level == 0)
			{
				File root = localFileManager.getRootFolder();
				// A leftover list file with the same name is removed before the root list is
				// created.
				File f = new File(root, localFileListName + ".bdb");
				if (f.exists())
					f.delete();
				localFileList = localFileManager.createFileList(localFileListName);
				localFiles = localFileManager.listRoot(sourceFileSelector, localFileList);
				if (fileStore != null)
					remoteFiles = fileStore.getFiles(rootPath);
			}
			else if (source.needsUpload)
			{
				BackupFile bfLocal = source.file;
				String localFullPath = localFileManager.getFullPath(bfLocal);
				String localPath = localFileManager.getKey(bfLocal);

				if (localFileManager.isFolder(bfLocal))
				{
					if (fileStore != null)
						remoteFiles = fileStore.getFiles(localFullPath);
					String logMessage = obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", obcRes
							.getMessage("BS_START_READ_LOCAL_FILES"));
					if (localCopy)
						logMessage = obcRes.getMessage("BS_GENERAL_MSG", obcRes
								.getMessage("BS_LOCAL_COPY"), logMessage);
					LogBackupEvent logBackupEvent = new LogBackupEvent();
					logBackupEvent.message = logMessage;
					logBackupEvent.localPath = localPath;
					logBackupEvent.progress = -1;
					event.fireLogBackupEvent(logBackupEvent);

					localFileList = localFileManager.createFileList(localFileListName);
					localFiles = localFileManager.listFolder(sourceFileSelector, source.file,
							localFileList);
				}
				else
					return entryChanged;
			}

			if (localFiles == null)
				return entryChanged;

			//Used to pass BackupFile object between different loops
			BackupFile bfLocal = null;
			BackupFile bfRemote = null;
			while (bfLocal != null || localFileManager.hasNextEntry(localFiles))
			{

				if (aborted)
					return entryChanged;

				if (bfLocal == null)
				{
					bfLocal = (BackupFile) localFileManager.nextEntry(localFiles);
					// A file system object is remembered under its target's path so that, once the
					// target is recorded, the object is recorded too.
					if (bfLocal.isFileSystemObject())
						localEntryMap.put(bfLocal.getFileSystemObjectTargetCanonicalPath(),
								(BackupFile) bfLocal.clone());

					if ("VMware Virtualization".equals(backupSet.getBackupType())
							&& "VMFOLDER_NODE".equals(bfLocal.getExtType()))
					{
						Map vmInfo = VirtualMachineFile
								.deleteJobDir(bfLocal.getFilePermission());
						String vmName = (String) vmInfo.get("vmName");
						String uuid = (String) vmInfo.get("uuid");
						String vmFolderPhysical = (String) vmInfo
								.get("vmFolderPhysical");
						vmNameToUuid.put(vmName, uuid);
					}

					String logMessage = obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", obcRes
							.getMessage("BS_START_READ_LOCAL_FILES"));
					if (localCopy)
						logMessage = obcRes.getMessage("BS_GENERAL_MSG", obcRes
								.getMessage("BS_LOCAL_COPY"), logMessage);
					String localPath = localFileManager.getKey(bfLocal);

					LogBackupEvent logBackupEvent = new LogBackupEvent();
					logBackupEvent.message = logMessage;
					logBackupEvent.localPath = localPath;
					logBackupEvent.progress = -1;
					event.fireLogBackupEvent(logBackupEvent);
					if (debugEnabled3)
						ObcLog.debugLog("OnShallUpload_Watcher", "handleEntryRecursively",
								"sLocalPath='" + localPath + "'");
				}

				String localChildPath = bfLocal.getFullPath();
				if (debugEnabled3)
					ObcLog.debugLog("OnShallUpload_Watcher", "handleEntryRecursively",
							"sLocalChildPath='" + localChildPath + "'");

				// Entries flagged 'F' are dropped without consuming a remote entry.
				if (!onFilesInput
						&& sourceFileSelector.getUploadFlag(localChildPath) == 'F')
				{
					if (debugEnabled3)
						ObcLog.debugLog("OnShallUpload_Watcher", "handleEntryRecursively",
								"sLocalChildPath='" + localChildPath + "' not related");
					bfLocal = null;
					continue;
				}

				FileCheckResult localEntry = new FileCheckResult(bfLocal, true);

				if (AppConfig.skipFolders && !bfLocal.isFile())
				{
					// Folders are skipped when the configuration says so.
					bfLocal = null;
					continue;
				}

				if (bfRemote == null && remoteFiles != null && remoteFiles.hasNext())
				{
					FileEntry remoteChild = (FileEntry) remoteFiles.next();
					// Skip flagged full backup files, checksum pair files and incomplete files
					if ((remoteChild.isFullBackupFile() && remoteChild.getCheckSum() == -2L)
							|| remoteChild.isChecksumPairFile() || !remoteChild.isCompleted())
						continue;
					bfRemote = new BackupFile(remoteChild);
					if (debugEnabled3)
						ObcLog.debugLog("OnShallUpload_Watcher", "handleEntryRecursively",
								"bfRemote='" + remoteChild.getFullPath() + "'");
				}

				BackupFileKey bfKeyLocal = (BackupFileKey) bfLocal.getKey();

				// If the local key is greater, the remote entry has no local counterpart: it is
				// deleted and the local entry waits. If the keys are equal, both entries are
				// compared and consumed. If the local key is smaller, or there is no remote entry,
				// the local entry is new and the remote entry waits.
				if (bfRemote != null
						&& bfKeyLocal.compareTo((BackupFileKey) bfRemote.getKey()) >= 0)
				{
					//The remote entry is at or before the local entry.
					if (bfKeyLocal.compareTo((BackupFileKey) bfRemote.getKey()) > 0)
					{
						// The remote entry has no local counterpart.
						removeEntry(sourceFileSelector, bfRemote);
						bfRemote = null;
					}
					else
					{
						try
						{
							if (!onFilesInput)
							{
								// Type changes are handled for file backup sets only.
								if ("FILE".equals(backupSet.getBackupType()))
								{
									// A type change becomes a delete plus a new entry only when
									// the local object type is not supported; otherwise the usual
									// modification check runs.
									if (isTypeChange(bfLocal, bfRemote)
											&& !BackupFile.isSupportedType(bfLocal
													.getFileSystemObjectType()))
										replaceTypeChangedFile(bfLocal, bfRemote);
									else
										fileStore.compareAndUpdate(bfLocal, bfRemote);

									/*
									 * A file system object drops its target from the map;
									 * an entry that is the target of one gets that object processed.
									 */
									if (bfLocal.isFileSystemObject())
										localEntryMap.remove(bfLocal
												.getFileSystemObjectTargetCanonicalPath());

									else if (localEntryMap.containsKey(bfLocal.getFullPath()))
									{
										fileStore
												.processFile((BackupFile) localEntryMap
														.get(bfLocal.getFullPath()));
										localEntryMap.remove(bfLocal.getFullPath());
									}
								}
								else
								{
									fileStore.compareAndUpdate(bfLocal, bfRemote);
								}
							}
							// Matched folders are always recursed into, because their children may
							// differ even when the folder does not.
							if (!bfLocal.isFile())
							{
								boolean t = handleEntry(level + 1, sourceFileSelector, localEntry,
										onFilesInput, isRootDir);
								entryChanged = t || entryChanged;
							}
						}
						finally
						{
							bfRemote = null;
							bfLocal = null;
						}
					}
				}
				else
				{
					try
					{
						if (bfLocal.isFile())
						{
							if (!onFilesInput)
							{
								// A new file is added to the change file.
								fileStore.addNewFile(bfLocal);
								if (bfLocal.isFileSystemObject())
									localEntryMap.remove(bfLocal
											.getFileSystemObjectTargetCanonicalPath());

								else if (localEntryMap.containsKey(bfLocal.getFullPath()))
								{
									fileStore.processFile((BackupFile) localEntryMap
											.get(bfLocal.getFullPath()));
									localEntryMap.remove(bfLocal.getFullPath());
								}
								entryChanged = true;
							}
						}
						else
						{
							char filterResult = sourceFileSelector
									.checkSelected(localChildPath);
							// A new folder is recorded up front only in the root pass or when it
							// is selected. Otherwise it is added after recursion, and only if
							// something new was recorded below it, so that new files always have
							// their parent recorded.
							boolean isNewDir = (isRootDir || filterResult == 'T');
							if (!onFilesInput && isNewDir)
							{
								fileStore.addNewFile(bfLocal);
								if (bfLocal.isFileSystemObject())
									localEntryMap.remove(bfLocal
											.getFileSystemObjectTargetCanonicalPath());

								else if (localEntryMap.containsKey(bfLocal.getFullPath()))
								{
									fileStore.processFile((BackupFile) localEntryMap
											.get(bfLocal.getFullPath()));
									localEntryMap.remove(bfLocal.getFullPath());
								}
								entryChanged = true;
							}

							boolean newAnc = handleEntry(level + 1, sourceFileSelector, localEntry,
									onFilesInput, isRootDir);
							if (!onFilesInput && !isNewDir && newAnc)
							{

								if (bfLocal.isFileSystemObject())
									localEntryMap.remove(bfLocal
											.getFileSystemObjectTargetCanonicalPath());
								else if (localEntryMap.containsKey(bfLocal.getFullPath()))
								{
									fileStore.processFile((BackupFile) localEntryMap
											.get(bfLocal.getFullPath()));
									localEntryMap.remove(bfLocal.getFullPath());
								}
								fileStore.addNewFile(bfLocal);
								entryChanged = true;
							}
						}
					}
					finally
					{
						bfLocal = null;
					}
				}
			}
			/*
			 * Remove the last remote entry that was read but not matched.
			 */
			removeEntry(sourceFileSelector, bfRemote);
			/*
			 * All local files have been checked. Now, all entries left
			 * in the remote file list were found not to be present in the
			 * local file list, so the corresponding entries need
			 * to be removed.
			 */
			removeRemainFiles(sourceFileSelector, remoteFiles);
			return entryChanged;
		}
		finally
		{
			// The temporary list is closed on every return path, including an abort.
			if (localFileList != null)
				localFileList.close();
		}
	}

	/**
	 * Returns true when the local and stored entries differ in type. When the stored type is -1,
	 * it counts as unchanged only if a stored folder has local type 0 or a stored file has local
	 * type 2.
	 */
	private boolean isTypeChange(BackupFile bfLocal, BackupFile bfRemote)
	{
		/*
		 * Scenario 1: if remote file's file type is 'unknown', we check
		 * whether local file
		 * is having the same type with the case(FILE/Dir).
		 */

		if (debugEnabled3)
			ObcLog.debugLog("OnShallUpload_Watcher", "isTypeChange", "bfLocal FileSystemObject Type = "
					+ bfLocal.getFileSystemObjectType() + ", bfRemote FileSystemObject Type= "
					+ bfRemote.getFileSystemObjectType());
		if (bfRemote.getFileSystemObjectType() == -1)
		{
			if ((bfRemote.isDir() && bfLocal.getFileSystemObjectType() == 0)
					|| (bfRemote.isFile() && bfLocal.getFileSystemObjectType() == 2))
				return false;
			else
				return true;
		}
		/*
		 * scenario 2: if local file does not have the same file type with
		 * the remote file, we treat the case as type-changed.
		 */
		else if (bfLocal.getFileSystemObjectType() != bfRemote.getFileSystemObjectType())
			return true;

		/*
		 * scenarios 3: type of file system objects are the same.
		 * But file target path or target type are different
		 * We treat the case as type-changed
		 */
		else
		{
			// Two file system objects of the same type still count as changed if their target path
			// or target type differs.
			if (bfLocal.isFileSystemObject() && bfRemote.isFileSystemObject())
			{
				if (!bfLocal.getFileSystemObjectTargetPath().equals(
						bfRemote.getFileSystemObjectTargetPath())
						|| bfLocal.getFileSystemObjectTargetType() != bfRemote
								.getFileSystemObjectTargetType())
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Used by SyncerEventListener to set the flag; returns the value it was given.
	 */
	static boolean setAborted(ShallUploadSyncer syncer, boolean aborted)
	{
		syncer.aborted = aborted;
		return aborted;
	}

	static BackupFileSource getLocalFileManager(ShallUploadSyncer syncer)
	{
		return syncer.localFileManager;
	}
}
