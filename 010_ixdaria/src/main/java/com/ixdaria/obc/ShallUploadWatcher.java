/*
 * Compares the local file tree listed by a LocalFileSource with the entries already recorded in a
 * FileListStore, then adds new local entries, modifies matching ones and removes stored entries
 * that have no local counterpart. Set types "Microsoft Windows Virtualization" and "VMware
 * Virtualization" get extra rules that keep some entries. scan builds a LocalFileFilter and hands
 * it to scanLocal. scanLocal walks each filter level, then the root, and commits when required.
 * handleEntryRecursively merges two sequences, the local listing and the stored children, by key
 * and recurses into each entry. The aborted flag, set from ShallUploadListener, is polled by every
 * loop so that the walk stops early.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupEntry;
import com.ixdaria.afc.event.OperationListener;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ObcResources;
import com.ixdaria.obc.core.bset.file.FileListStore;
import com.ixdaria.obc.core.bset.file.PermissionParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ShallUploadWatcher implements FileListWatcher {
    /**
     * Read once at class load; the value is null when the property is not set.
     */
    public static final String hotUploadDebugProperty = System.getProperty("com.ixdaria.obc.core.bset.hotUpload.debug");
	
    /**
     * True only for the text "true" in any letter case, and it enables the console traces below.
     */
    public static final boolean debugEnabled = "true".equalsIgnoreCase(hotUploadDebugProperty);
	
    private static final boolean traceEnabled = OperatingSystemFlags.TRACE;

	/**
	 * One listener per watcher. It holds this instance so it can set aborted and abort
	 * sourceHandler.
	 */
	protected OperationListener listener = new ShallUploadListener(this);
	
	private static ObcRes res = ObcResources.getRes();
	
	private int counter = 0;
	
	private BackupSetEvent event;
	
	private BackupSetContext backupContext;
	
	private FileListStore fileStore;
	
	/**
	 * The root path whose stored children are listed for the level-0 walk. It is static, so all
	 * instances share it.
	 */
	private static String currentPath = "";
	
	private HashMap cache = new HashMap();
	
	/**
	 * False during the per-level passes and set to true by handleRoot. It is passed to
	 * checkExcluded so exclusion can differ between the two passes.
	 */
	private boolean localPass = false;

	/**
	 * Written by the listener through setAborted and checked by every loop and recursive call.
	 */
	private boolean aborted = false;
	
	private LocalFileSource sourceHandler = null;
	
	/**
	 * Taken from the store at construction. A resumed run skips the final commit in scanLocal.
	 */
	private boolean resumed = false;
	
	/**
	 * Loaded lazily by classForName on first use and passed to each CacheFile as the key and
	 * record classes.
	 */
	static Class adClass;
	
	static Class mvClass;
	
	/**
	 * The store is resumed here, before any scan, so a resumed scan merges against the state it
	 * restores.
	 */
	public ShallUploadWatcher(FileListStore fileStore, LocalFileSource sourceHandler, BackupSetEvent event) {
		this.fileStore = fileStore;
		this.event = event;
		this.sourceHandler = sourceHandler;
		
		resumed = fileStore.isResumed();
		if (resumed) {
			fileStore.resume();
		}
	}
	
	public void scan(BackupSetContext backupContext, ArrayList selectedFilters) throws IOException {
		scan(backupContext, selectedFilters, false);
	}
	
	/**
	 * With isTest set, the level passes, the log events and all store writes are skipped, but the
	 * root walk still runs.
	 */
	public void scan(BackupSetContext backupContext, ArrayList selectedFilters, boolean isTest) throws IOException {
		this.backupContext = backupContext;
		LocalFileFilter filter = new LocalFileFilter(selectedFilters, backupContext.getFilters(), sourceHandler, backupContext.getFilterOptions());
		
		scanLocal(filter, isTest);
	}

	public void scanLocal(LocalFileFilter filter, boolean isTest) throws IOException {
		// Registered before any work is done and removed in the finally block, so abort events
		// reach this watcher only while a scan is in progress.
		event.addListener(listener);

		if (isTest == false) {
			String sLocalFileListStarted = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage("BS_START_READ_LOCAL_FILES"));
			LogBackupEntry entry = new LogBackupEntry();
			entry.message = sLocalFileListStarted;
			entry.path = "";
			entry.status = -1;
			event.fireLogBackupEvent(entry);
			event.fireLogInfoEvent(sLocalFileListStarted);
		}
		
		try {
			if (isTest == false) {
				// Levels are processed before the root. The root pass then runs with localPass
				// true and forceRemoveRemainFiles true.
				handleLevels(filter, isTest);
			}
			
			// handle aborted
			if (aborted == true) {
				return;
			}
			
			handleRoot(filter, isTest);
			
			// handle aborted
			if (aborted == true) {
				return;
			}
			
			// A resumed run never commits here, and a fresh run commits only when the context
			// requires it and no abort occurred.
			if (resumed == false) {
				if (backupContext.isCommitRequired() == true) {
					fileStore.commit();
				}
			}
		}
		finally {
			// The completion messages are logged even when the scan aborts or throws, because they
			// run in the finally block.
			if (isTest == false) {
				String sLocalFileListStarted = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage("BS_START_READ_LOCAL_FILES"));
				String sLocalFileListCompleted = res.getMessage("BS_GENERAL_MSG", sLocalFileListStarted, res.getMessage("BS_COMPLETE"));
				event.fireLogInfoEvent(sLocalFileListCompleted);
				event.fireLogLocalInfoEvent(sLocalFileListCompleted);
				
				LogBackupEntry entry2 = new LogBackupEntry();
				entry2.message = sLocalFileListCompleted;
				entry2.path = "";
				entry2.status = -1;
				event.fireLogBackupEvent(entry2);
			}

			event.removeListener(listener);
		}
	}
	
	/**
	 * Drains whatever stored entries the merge left unread. An entry is removed only if it is not
	 * excluded, not kept by a set-type rule and not added during this scan. The stored children of
	 * a removed directory that is not a file-system object are purged too.
	 */
	private void removeRemainFiles(LocalFileFilter filter, BackupFileIterator iter)
		throws DbException {
		while (iter.hasNext()) {
			
			// handled aborted
			if (aborted == true) {
				break;
			}
			
			BackupFile bf = (BackupFile) iter.next();
			if (bf != null) {
				
				mv backupFileBean = new mv(bf);
				// In a "FILE" set, a UNC path such as one starting with two backslashes is kept
				// when the filter reports it related, even though no local entry matched it.
				if (('T' == filter.checkExcluded(backupFileBean.getFullPath(), localPass)) ||
					(("FILE".equals(backupContext.getBackupSetType()) &&
						backupFileBean.getFullPath().startsWith("\\\\") && 'T' == filter.checkRelated(backupFileBean.getFullPath())))) {
					continue;
				}
				
				if (debugEnabled) {
					System.out.println("[OnShallUpload_Watcher] [removeRemainFiles] Remote path= '" + backupFileBean.getFullPath() + "'");
				}
				
				// Hyper-V paths are checked with the set-type name plus a separator as a prefix.
				// The files Initial Store, components.xml and writers.xml are kept when their
				// normalized parent is related.
				if ("Microsoft Windows Virtualization".equals(backupContext.getBackupSetType())) {
					if (('T' == filter.checkRelated("Microsoft Windows Virtualization" + File.separator + backupFileBean.getFullPath())) ||
						((backupFileBean.getFullPath().endsWith("Initial Store") ||
						backupFileBean.getFullPath().endsWith("components.xml") ||
						backupFileBean.getFullPath().endsWith("writers.xml")) &&
						('T' == filter.checkRelated("Microsoft Windows Virtualization" + File.separator + PathUtil.normalize(backupFileBean.getParent()))))) {
							
						continue;
					}
				} else if ("VMware Virtualization".equals(backupContext.getBackupSetType()) && 
					"VMFOLDER_NODE".equals(backupFileBean.getExtType())) {
					// The VM's uuid comes from the entry's permission string. A VM folder node is
					// kept while the context still contains that VM.
					Map parts = PermissionParser.parse(backupFileBean.getFilePermission());
					String vmName = (String) parts.get("vmName");
					String uuid = (String) parts.get("uuid");
					String vmFolderPhysical = (String) parts.get("vmFolderPhysical");
					
					// do not remove file if vm is still part of the backupset
					if (backupContext.containsVm(uuid)) {
						continue;
					}
				}
				
				// An entry that was added in this scan is never removed, even when it comes from a
				// stale iterator position.
				if (fileStore.isAdded((BackupFile) backupFileBean) == false) {
					fileStore.remove(backupFileBean);
					if (backupFileBean.isDir() && !backupFileBean.isFileSystemObject()) { // remove the children of the directory
						removeBackupDir(filter, backupFileBean.getFullPath());
					}
				}
			}
		}
		
		// This is reached only when no exception is thrown. If one is, the caller's finally block
		// closes iter, because the caller clears iter only after this call returns.
		iter.close();
	}
	
	/**
	 * Removes stored children of parentPath depth-first: each child subdirectory is emptied before
	 * the child itself is removed. A null filter removes every child that was not added, and
	 * Hyper-V sets are delegated to removeVirtualDir.
	 */
	private void removeBackupDir(LocalFileFilter filter, String parentPath)
		throws DbException {
			
		if (debugEnabled) {
			System.out.println("[OnShallUpload_Watcher] [removeBackupDir] Remote path= '" + parentPath + "'");
		}

		if ("Microsoft Windows Virtualization".equals(backupContext.getBackupSetType())) {
			removeVirtualDir(filter, parentPath);
			return;
		}
		
		Iterator childIter = fileStore.listChildren(parentPath);
		while (childIter.hasNext()) {
			
			// handled aborted
			if (aborted == true) {
				return;
			}
			
			BackupFile bfChild = (BackupFile) childIter.next();
			
			if (bfChild == null) {
				continue;
			}
			
			String fullPath = bfChild.getFullPath();
			
			mv backupFileBean = new mv(bfChild);
			// Children that are related but not themselves selected are left in the store.
			if ((filter != null) && ('T' == filter.checkRelated(fullPath)) &&
				('T' != filter.checkSelected(fullPath))) {
				continue;
			}
			
			if (fileStore.isAdded((BackupFile) backupFileBean)) {
				continue; // do not delete a local file that is added.
			}
			
			if (backupFileBean.isDir() && !backupFileBean.isFileSystemObject()) {
				removeBackupDir(filter, fullPath);
			}
			
			fileStore.remove(backupFileBean);
		}
		
		return;
	}
	
	/**
	 * Unlike removeBackupDir, this removes an entry before descending into it and does not check
	 * isAdded. With a null filter every child is removed.
	 */
	private void removeVirtualDir(LocalFileFilter filter, String parentPath)
		throws DbException {
		Iterator childIter = fileStore.listChildren(parentPath);
		while (childIter.hasNext()) {

			// handled aborted
			if (aborted == true) {
				return;
			}

			BackupFile bfChild = (BackupFile) childIter.next();

			if (bfChild == null) {
				continue;
			}
			
			String fullPath = bfChild.getFullPath();
			
			mv backupFileBean = new mv(bfChild);
			if ((filter != null) && 
				(('T' == filter.checkRelated("Microsoft Windows Virtualization" + File.separator + fullPath)) ||
				(((backupFileBean.getFullPath().endsWith("Initial Store") ||
					backupFileBean.getFullPath().endsWith("components.xml") ||
					backupFileBean.getFullPath().endsWith("writers.xml")) &&
					('T' == filter.checkRelated("Microsoft Windows Virtualization" + File.separator + parentPath)))))) {
				continue;
			}
			
			fileStore.remove(backupFileBean);
			if (backupFileBean.isDir() && !backupFileBean.isFileSystemObject()) {
				removeVirtualDir(filter, fullPath);
			}
		}
		
		return;
	}
	
	/**
	 * Each filter level is walked at level 1 without forced removal until the filter reports no
	 * more levels. An abort only makes each walk return early, so this loop still runs through all
	 * remaining levels.
	 */
	private void handleLevels(LocalFileFilter filter, boolean isTest)
		throws IOException {
		int i = 0;
		while (i == 0) {
			if (filter.hasNextLevel()) {
				handleEntryRecursively(1, filter, filter.nextLevel(), isTest, false);
			}
			else {
				i = 1;
			}
		}
	}
	
	private void handleRoot(LocalFileFilter filter, boolean isTest)
		throws IOException {
		// The flag is set before the root walk and is never reset, so it stays true afterwards.
		localPass = true;
		handleEntryRecursively(0, filter, null, isTest, true);
	}
	
	/**
	 * Merges the local children of parent with the stored children of the same path. It returns
	 * true when an entry was added anywhere in this subtree; a plain modify does not count as a
	 * change. Level 0 lists the root and ignores parent.
	 */
	public boolean handleEntryRecursively(int level, LocalFileFilter filter, LocalFileEntry parent, boolean isTest, boolean forceRemoveRemainFiles)
		throws IOException {
		LocalFileList listHandle = null;
		BackupFileIterator iter = null;
		CacheFile cache = null;
		// Each recursion depth gets its own cache name. Nested calls therefore never share a file,
		// and sibling calls at the same depth reuse the name only after the previous cache is
		// closed in finally.
		String db_name = "local-file-list-level" + level;
		boolean bLocalFileChanged = false;
		
		if (aborted == true) {
			return bLocalFileChanged;
		}
		
		try {
			if (level == 0) {
				File cacheDir = sourceHandler.getTempDir();
				File cacheDbFl = new File(cacheDir, db_name + ".bdb");
				// A cache file left over from an earlier run is deleted before the level-0 cache
				// is opened.
				if (cacheDbFl.exists()) {
					cacheDbFl.delete();
				}
				// The level-0 cache and the child caches are built with identical numeric
				// settings.
				cache = new CacheFile(null, sourceHandler.getTempDir(), db_name,
					(adClass != null) ? adClass 
									  : (adClass = classForName("com.ixdaria.obc.ad")),
					(mvClass != null) ? mvClass 
									  : (mvClass = classForName("com.ixdaria.obc.mv")),
					true, true, "rw",
					268435584, 512,
					(short) 128,
					320, (byte) 9,
					12, 12, 50000, 25000);
				listHandle = sourceHandler.listRoot(filter, cache);
				if (fileStore != null) {
					iter = fileStore.listChildren(currentPath);
				}
			} else {
				if (parent == null) {
					return bLocalFileChanged;
				}
				
				mv backupFileBean = null;
				// Only entries marked scanChildren or forceScan are listed. Any other entry leaves
				// listHandle null and the call returns false.
				if (parent.scanChildren || parent.forceScan) {
					backupFileBean = parent.file;
					String sLocalPath = sourceHandler.getBackupPath(backupFileBean);
					String sPath = sourceHandler.getDisplayPath(backupFileBean);
					
					// A path that no longer exists at the source yields false with nothing
					// removed.
					if (sourceHandler.exists(backupFileBean) == false) {
						return bLocalFileChanged;
					}
	
					if (fileStore != null) {
						iter = fileStore.listChildren(sLocalPath);
					}
					
					String sLocalFileListStarted = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage("BS_START_READ_LOCAL_FILES"));
					LogBackupEntry entry = new LogBackupEntry();
					entry.message = sLocalFileListStarted;
					entry.path = sPath;
					entry.status = -1;
					event.fireLogBackupEvent(entry);
	
					cache = new CacheFile(null, sourceHandler.getTempDir(), db_name,
						(adClass != null)  ? adClass
										   : (adClass = classForName("com.ixdaria.obc.ad")),
						(mvClass != null) ? mvClass
										  : (mvClass = classForName("com.ixdaria.obc.mv")),
						true, true, "rw",
						268435584, 512,
						(short) 128,
						320, (byte) 9,
						12, 12, 50000, 25000);
					listHandle = sourceHandler.listChildren(filter, parent.file, cache);
				}
			}
			
			if (listHandle == null) {
				return bLocalFileChanged;
			}

			mv backupFileBeanLocal = null;
			mv backupFileBeanRemote = null;
			
			int iBulkCount = 70;

			// At most one local entry and one stored entry are pending at a time. The loop runs
			// while the source has more entries or a local entry is still pending.
			while (true) {
				if ((sourceHandler.hasNext(listHandle) == false) &&
					(backupFileBeanLocal == null)) {
					break;
				}

				// handled aborted
				if (aborted == true) {
					return bLocalFileChanged;
				}

				if (backupFileBeanLocal == null) {
					// get next local file entry
					backupFileBeanLocal = (mv)sourceHandler.next(listHandle);
					String sLocalFileListStarted = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage("BS_START_READ_LOCAL_FILES"));
					String sLocalPath = sourceHandler.getDisplayPath(backupFileBeanLocal);
					
					LogBackupEntry entry = new LogBackupEntry();
					entry.message = sLocalFileListStarted;
					entry.path = sLocalPath;
					entry.status = -1;
					event.fireLogBackupEvent(entry);
					
					if (debugEnabled) {
						System.out.println("[OnShallUpload_Watcher] [handleEntryRecursively] sLocalPath='" + sLocalPath + "'");
					}
				}

				String sLocalChildPath = backupFileBeanLocal.getFullPath();

				if (debugEnabled) {
					System.out.println("[OnShallUpload_Watcher] [handleEntryRecursively] sLocalChildPath='" + sLocalChildPath + "'");
				}

				// Local entries outside the related set are dropped, except on the root pass,
				// where forceRemoveRemainFiles disables this check.
				if ((!forceRemoveRemainFiles) &&
					('F' == (filter.checkRelated(sLocalChildPath)))) {
					
					if (debugEnabled) {
						System.out.println("[OnShallUpload_Watcher] [handleEntryRecursively] sLocalChildPath='" +
							sLocalChildPath + "' not related");
					}
					
					backupFileBeanLocal = null;
					continue;
				}

				// A 'T' result means the entry is excluded. This local variable shadows the field,
				// which is passed in as this.localPass.
				char localPass = filter.checkExcluded(sLocalChildPath, this.localPass);
				LocalFileEntry parentEntry = new LocalFileEntry(backupFileBeanLocal, true, false);
				
				// only files are handled when the flag is set
				if (OperatingSystemFlags.FILES_ONLY) {
					if (backupFileBeanLocal.isFile() == false) {
						backupFileBeanLocal = null;
						continue;
					}
				}
				
				// A stored record is fetched only when none is pending. Incremental records (a
				// full backup file whose checksum is -2), checksum-pair records and incomplete
				// records are skipped, and continue keeps the local entry pending.
				if ((backupFileBeanRemote == null) && (iter != null) &&
					(iter.hasNext())) {
					// get remote file entry
					BackupFile bf = (BackupFile) iter.next();

					/*
					 * ignore invalid record
					 */
					boolean isIncremental = (bf.isFullBackupFile() &&
						bf.getCheckSum() == -2L) ? true : false;
					if ((isIncremental) || (bf.isChecksumPairFile()) ||
						(!bf.isCompleted())) {
						continue;
					}
					
					// put bf to bfRemote
					backupFileBeanRemote = new mv(bf);
					
					if (debugEnabled) {
						System.out.println("[OnShallUpload_Watcher] [handleEntryRecursively] bfRemote='" + bf.getFullPath() +
							"'");
					}
				}

				ad localKey = (ad) backupFileBeanLocal.getKey();
				// If the local key sorts after the stored key, the stored record has no local
				// counterpart and is removed. Equal keys match, and a smaller local key marks a
				// new entry. For example, with local A, C and stored A, B, C: A is modified, B is
				// removed, C is modified.
				if ((backupFileBeanRemote != null) &&
					(localKey.compare((ad) backupFileBeanRemote.getKey()) >= 0)) {
					if (localKey.compare((ad) backupFileBeanRemote.getKey()) > 0) {
						// case of the current remote record is a redundant record
						// "remove" the redundant remote record
						try {
							// An excluded stored record is kept; only the pending remote is
							// dropped.
							if ('T' == filter.checkExcluded(backupFileBeanRemote.getFullPath(), this.localPass)) {
								backupFileBeanRemote = null;
								continue;
							}

							if ("Microsoft Windows Virtualization".equals(backupContext.getBackupSetType())) {
								if ("VM_TYPE".equals(backupFileBeanRemote.getExtType()) &&
									('T' == filter.checkRelated("Microsoft Windows Virtualization" + File.separator + backupFileBeanRemote.getFullPath()))) {
									backupFileBeanRemote = null;
									continue;
								}
								else if ((backupFileBeanRemote.getFullPath().endsWith("Initial Store") ||
									backupFileBeanRemote.getFullPath().endsWith("components.xml") ||
									backupFileBeanRemote.getFullPath().endsWith("writers.xml")) &&
									('T' == filter.checkRelated("Microsoft Windows Virtualization" + File.separator + PathUtil.normalize(backupFileBeanRemote.getParent())))) {
									backupFileBeanRemote = null;
									continue;
								}
							}
							else if ("VMware Virtualization".equals(backupContext.getBackupSetType()) && 
								"VMFOLDER_NODE".equals(backupFileBeanRemote.getExtType())) {
								Map parts = PermissionParser.parse(backupFileBeanRemote.getFilePermission());
								String vmName = (String) parts.get("vmName");
								String uuid = (String) parts.get("uuid");
								String vmFolderPhysical = (String) parts.get("vmFolderPhysical");
								
								// do not remove file if vm is still part of the backupset
								if (backupContext.containsVm(uuid)) {
									backupFileBeanRemote = null;
									continue;
								}
							}
							
							// A null filter makes removeBackupDir purge every stored child that
							// was not added.
							if (fileStore.isAdded((BackupFile) backupFileBeanRemote) == false) {
								if (backupFileBeanRemote.isDir()) {
									removeBackupDir(null,
										backupFileBeanRemote.getFullPath());
								}
								fileStore.remove(backupFileBeanRemote);
							}
							backupFileBeanRemote = null;
						}
						finally {
							// The finally block clears the pending remote even if a removal
							// throws, so the next pass reads a fresh record.
							backupFileBeanRemote = null;
						}
						continue;
					}

					// case of the current remote record matches the current local record
					try {
						// An excluded match is neither modified nor removed; the finally block
						// drops both pending entries.
						if ('T' == localPass) { // skip this file or folder
							backupFileBeanLocal = null;
							continue;
						}
						if (!isTest) {
							if ("FILE".equals(backupContext.getBackupSetType())) {
								if (isTypeChange(backupFileBeanLocal, backupFileBeanRemote)) {
									DebugLog.log("BackupSetChangeFile", backupFileBeanLocal.getFullPath() + " is being change its Type");

									// A type change that modify cannot express is handled by
									// replacement. When the old entry was a directory, its stored
									// children are also purged.
									if (mv.isModifiableType(backupFileBeanLocal.getFileSystemObjectType()) == true) {
										fileStore.modify(backupFileBeanLocal, backupFileBeanRemote);
									}
									else { // Remove the remote entry and add the local entry
										fileStore.remove(backupFileBeanRemote);
										fileStore.add(backupFileBeanLocal);
										if (backupFileBeanRemote.isDir() == true) {
											removeBackupDir(null, backupFileBeanRemote.getFullPath());
										}
									}
								}
								else {
									fileStore.modify(backupFileBeanLocal, backupFileBeanRemote);
								}
							}
							else {
								fileStore.modify(backupFileBeanLocal, backupFileBeanRemote);
							}
						}
						
						// Matched entries are always recursed into. Their changes propagate up
						// through the returned flag.
						bLocalFileChanged = handleEntryRecursively(level + 1, filter, parentEntry, isTest, forceRemoveRemainFiles) || bLocalFileChanged;
					}
					finally {
						backupFileBeanRemote = null;
						backupFileBeanLocal = null;
					}
					continue;
				}

				/*
				 * case of no current remote record or the current remote
				 * record is after the current local record
				 */
				try {
					if ('T' == localPass) {
						backupFileBeanLocal = null;
						continue;
					}
					
					// New regular files are added directly. Directories, and every entry in test
					// mode, take the else branch.
					if ((isTest == false) && backupFileBeanLocal.isFile()) {
						fileStore.add(backupFileBeanLocal);
						bLocalFileChanged = true;
					}
					else {
						boolean forceAni = false;
						boolean handler = false;
						if (filter.checkSelected(sLocalChildPath) == 'T') {
							forceAni = true;
						}
						// A directory is added up front on the root pass or when it is selected.
						handler = (!isTest && (forceRemoveRemainFiles || forceAni));
						if(handler) {
							fileStore.add(backupFileBeanLocal);
							bLocalFileChanged = true;
						}
						boolean changedFolder = handleEntryRecursively(level + 1,
								filter, parentEntry, isTest, forceRemoveRemainFiles);
						
						// An unselected, unforced folder is added only when its recursion added
						// something beneath it, so empty unrelated folders stay out of the store.
						if(!isTest && !handler && changedFolder) {
							fileStore.add(backupFileBeanLocal);
							bLocalFileChanged = true;
						}
					}

					backupFileBeanLocal = null;

				} finally {
					backupFileBeanLocal = null;
				}
				
			} // while

			// handle the remote record still pending when the local list is exhausted
			if (backupFileBeanRemote != null) {
				if ('T' == filter.checkExcluded(backupFileBeanRemote.getFullPath(), this.localPass)) {
					// excluded entries are kept
				}
				else if ("Microsoft Windows Virtualization".equals(backupContext.getBackupSetType())) {
					// On Hyper-V the record is removed only when it is unrelated. Its stored
					// children are still purged unless it is a VM_TYPE node.
					if ('T' != filter.checkRelated("Microsoft Windows Virtualization" + File.separator + backupFileBeanRemote.getFullPath())) {
						fileStore.remove(backupFileBeanRemote);
					}
					if (backupFileBeanRemote.isDir() && !"VM_TYPE".equals(backupFileBeanRemote.getExtType())) {
						removeBackupDir(null, backupFileBeanRemote.getFullPath());
					}
				}
				else if ("VMware Virtualization".equals(backupContext.getBackupSetType()) &&
					"VMFOLDER_NODE".equals(backupFileBeanRemote.getExtType())) {
					if ("VMFOLDER_NODE".equals(backupFileBeanRemote.getExtType())) {
						Map parts = PermissionParser.parse(backupFileBeanRemote.getFilePermission());
						String vmName = (String) parts.get("vmName");
						String uuid = (String) parts.get("uuid");
						String vmFolderPhysical = (String) parts.get("vmFolderPhysical");
						
						// do not remove file if vm is still part of the backupset
						if (!backupContext.containsVm(uuid)) {
							fileStore.remove(backupFileBeanRemote);
						}
						if (backupFileBeanRemote.isDir() && !"VMFOLDER_NODE".equals(backupFileBeanRemote.getExtType())) {
							removeBackupDir(null, backupFileBeanRemote.getFullPath());
						}
					}
				}
				else if (fileStore.isAdded((BackupFile) backupFileBeanRemote) == false) {
					fileStore.remove(backupFileBeanRemote);
					if (backupFileBeanRemote.isDir()) {
						removeBackupDir(null, backupFileBeanRemote.getFullPath());
					}
				}
			}

			// for level 0 find the current remote record is invalid
			removeRemainFiles(filter, iter);
			// iter is cleared after the drain so the finally block does not close it a second
			// time.
			iter = null;
			
			return bLocalFileChanged;
			
		} finally {
			if (cache != null) {
				// The cache is closed even after an early return or an exception, which frees its
				// name for the next sibling at this depth.
				cache.close();
			}
			if (iter != null) {
				iter.close();
			}
		}
	}
	
	/**
	 * When the stored type is not -1, the two types are compared; for two file-system objects the
	 * target path and target type must also match. Otherwise it falls back to isDir and isFile.
	 * For example, a stored directory with local type 0 and a stored file with local type 2 both
	 * count as unchanged, and every other pairing counts as changed.
	 */
	private boolean isTypeChange(mv bfLocal, mv bfRemote) {
		DebugLog.log("isTypeChange",
			"bfLocal FileSystemObject Type =" + bfLocal.getFileSystemObjectType() +
			", bfRemote FileSystemObject Type=" + bfRemote.getFileSystemObjectType());
		if (bfRemote.getFileSystemObjectType() != -1) { // Use FileSystemObject Type Compare
			if (bfLocal.getFileSystemObjectType() != bfRemote.getFileSystemObjectType()) {
				return true;
			}
			if ((bfLocal.isFileSystemObject() == true) && (bfRemote.isFileSystemObject() == true)) {
				return !(bfLocal.getFileSystemObjectTargetPath().equals(bfRemote.getFileSystemObjectTargetPath()) &&
					bfLocal.getFileSystemObjectTargetType() == bfRemote.getFileSystemObjectTargetType());
			}
			return false;
		}
		else { // Use isDir(), isFile() compare
			if ((bfRemote.isDir() == true) && (bfLocal.getFileSystemObjectType() == 0)) {
				return false; // Folder
			}
			if ((bfRemote.isFile() == true) && (bfLocal.getFileSystemObjectType() == 2)) {
				return false; // File
			}
		}
		return true;
	}
	
	/**
	 * Returns the value just assigned, so callers can chain the result.
	 */
	static boolean setAborted(ShallUploadWatcher watcher, boolean aborted) {
		return watcher.aborted = aborted;
	}
	
	static LocalFileSource getSourceHandler(ShallUploadWatcher watcher) {
		return watcher.sourceHandler;
	}
	
	/**
	 * A missing class is rethrown as NoClassDefFoundError with the original exception attached as
	 * its cause, so the caller does not have to handle a checked exception.
	 */
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		}
		catch (ClassNotFoundException classnotfoundexception) {
			throw (NoClassDefFoundError)(new NoClassDefFoundError())
			.initCause(classnotfoundexception);
		}
	}
}
