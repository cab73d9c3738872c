/*
 * Restores a backup job's node tree onto local disk or into an Exchange mailbox, rebuilding each
 * file by decrypting its chain of full and delta parts and merging them. restoreAndCleanup enters
 * restoreJobTree, which walks the nodes recursively, creates directories and decides for each
 * existing file whether to skip it, overwrite it after the confirm dialog, or only reapply its
 * permissions; in sync mode it also deletes local entries that have no backup node. File nodes go
 * to restoreFile and mail nodes to restoreExchangeMail or restoreMapiMail; all of them map logical
 * paths through toLocalFile and report through the shared reporter. Byte totals, counts, the stop
 * status and remembered dialog choices live on the instance and are reached by helper classes
 * through the static accessors at the end. Setting cancelled makes the loops throw
 * CancelException.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.ExMessageNodes;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExMessageExpt$ExchangeNotInstalled;
import com.ixdaria.afc.microsoft.MSExMessageExpt$UnableToLoadLibrary;
import com.ixdaria.afc.microsoft.MSExchangeMessageBackupEvent;
import com.ixdaria.afc.microsoft.MSExchangeMessageBackupManager;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.UtilException;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.afc.util.nix.NixUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

public class FileRestoreTask
{
	/**
	 * True only on Mac when os.version is at least "10.2" by string comparison, or matches "10.1"
	 * followed by another digit. The regex is needed because the comparison is lexicographic:
	 * "10.15.7" compares below "10.2" since '1' < '2', so only the pattern accepts it, while plain
	 * "10.1" fails both tests.
	 */
	protected static boolean isMacOsTenTwo = Platform.IS_MAC && (System.getProperty("os.version").compareTo("10.2") >= 0 || System.getProperty("os.version").matches("10\\.1\\d.*"));
	
	protected static final ObcRes obcRes = AppContext.getObcRes();
	
	/**
	 * Message carried by every CancelException this class throws when the user cancels or chooses
	 * cancel in a dialog.
	 */
	protected final String interruptMsg = obcRes.getText("USER_INTERRUPTED");
	
	/**
	 * Replaced through setDecryptStopStatus or the static updateStopStatus; nothing in this class
	 * reads it except the getter.
	 */
	private String decryptStopStatus = "DECRYPT_STOP_SUCCESS";
	
	private final String mergeDecryptMsg = obcRes.getText("MERGE_DECRYPT_FILE");
	
	private static WindowsUtil winUtil = null;
	
	private static NixUtil nixUtil = null;
	
	private static MacUtil macUtil = null;
	
	/**
	 * Any platform that is not Mac, Windows or NetWare counts as Linux here; only then does the
	 * LIN permission branch call nixUtil.
	 */
	protected static boolean isLinuxPlatform = !(Platform.IS_MAC || Platform.IS_WINDOWS || Platform.IS_NETWARE);
	
	/**
	 * Gates the WIN permission branch; when false, Windows permission records only produce a
	 * failure warning.
	 */
	private static final boolean useNativeAttrs = Platform.IS_WINDOWS_NON9X_NON_NT;
	
	// native helpers for the current platform
	static
	{
		// Builds at most one native helper: winUtil on non-9x Windows, macUtil on Mac 10.2 or
		// later, and nixUtil on every other platform except NetWare, which includes older Mac. The
		// other two stay null, so any code using them must sit behind the same platform test.
		if (Platform.IS_WINDOWS)
		{
			if (Platform.IS_WINDOWS_NON9X)
			{
				winUtil = new WindowsUtil();
			}
		}
		else if (isMacOsTenTwo)
		{
			macUtil = new MacUtil();
		}
		else if (!Platform.IS_NETWARE)
		{
			nixUtil = NixUtil.getInstance();
		}
	}
	
	/**
	 * Registered on the reporter in the constructor and removed again by unregisterListeners.
	 */
	private StatusListener statusListener = new StatusListener(this, null);
	
	protected File targetDir;
	
	/**
	 * Leading part of logical paths that toLocalFile strips before placing the rest under
	 * targetDir; when empty, the whole logical path is kept.
	 */
	private String sourcePrefix = "";
	
	private String jobName;
	
	/**
	 * Taken from the outermost job's total size and lowered by the size of every item that is
	 * skipped, so progress is computed against bytes actually restored.
	 */
	private long totalBytes = 0;
	
	/**
	 * Nesting depth of the current restoreJobTree call; restoreAndCleanup and each recursive
	 * directory step raise it before the call and lower it in a finally block.
	 */
	private int treeDepth = 0;
	
	private long processedBytes = 0;
	
	private long pendingBytes = 0;
	
	private int restoredCount = 0;
	
	private long startTime = 0;
	
	private int skippedCount = 0;
	
	/**
	 * When false, setFilePermission returns at once on every platform except Mac, and unchanged
	 * existing files are skipped rather than having permissions reapplied.
	 */
	private boolean allowPermissionSet;
	
	private InputDialog inputDialog;
	
	private ConfirmDialog confirmDialog;
	
	protected TaskOptions reporter;
	
	/**
	 * Polled before each node, child and delta-chain entry; when set, the next check throws
	 * CancelException carrying interruptMsg.
	 */
	boolean cancelled = false;
	
	/**
	 * A new dispatcher is created for each full-plus-delta merge and is shared by the merge task
	 * and the DeltaFileWriter; helpers read it through getDeltaState.
	 */
	private EventDispatcher deltaState = null;
	
	private ListenerRegistry notifier = new ListenerRegistry();
	
	private NotifierListener notifierListener = new ProcessNotifierListener(this);
	
	/**
	 * When true, getInputDialogType answers the skip-all type without showing a dialog.
	 */
	protected boolean skipAll = false;
	
	/**
	 * Remembered answer of the overwrite dialog: -1 means not yet asked, 0 cancels, 1 and 2
	 * overwrite, 3 and 4 skip. Values 2 and 4 act as "for all", because confirmOverwrite checks
	 * them before showing the dialog again.
	 */
	public int overwriteChoice = -1;
	
	/**
	 * Enables deletion of local entries that are not in the backup; see restoreJobTree and
	 * deleteSyncFile.
	 */
	protected boolean syncMode = false;
	
	/**
	 * Remembered answer for sync deletions of sources still selected or of unknown status, with
	 * the same 0 to 4 meanings as overwriteChoice.
	 */
	public int deleteChoice = -1;
	
	/**
	 * Remembered answer for sync deletions of sources no longer selected in the backup set, kept
	 * apart from deleteChoice so the two questions are answered separately.
	 */
	public int syncDeleteChoice = -1;
	
	public float progressRatio = 0;
	
	public JobConfig jobConfig;
	
	private SessionProvider sessionProvider;
	
	private AppContext obcEnv;
	
	/**
	 * Without dialogs, confirmOverwrite and confirmDeleteForSync always answer false and
	 * getInputDialogType answers skip, so existing files and extra local entries are left alone.
	 */
	public FileRestoreTask(String sourcePrefix, File targetDir, String jobName, TaskOptions reporter,
			boolean allowPermissionSet, boolean skipAll, boolean syncMode, JobConfig jobConfig,
			SessionProvider sessionProvider, AppContext obcEnv)
	{
		this(sourcePrefix, targetDir, jobName, reporter, null, null, allowPermissionSet, skipAll, syncMode, jobConfig, sessionProvider, obcEnv);
	}
	
	public FileRestoreTask(String sourcePrefix, File targetDir, String jobName, TaskOptions reporter,
			InputDialog inputDialog, ConfirmDialog confirmDialog, boolean allowPermissionSet, boolean skipAll, boolean syncMode, JobConfig jobConfig,
			SessionProvider sessionProvider, AppContext obcEnv)
	{
		super();
		this.targetDir = targetDir;
		this.jobName = jobName;
		this.inputDialog = inputDialog;
		this.confirmDialog = confirmDialog;
		this.sourcePrefix = sourcePrefix;
		this.reporter = reporter;
		this.allowPermissionSet = allowPermissionSet;
		this.skipAll = skipAll;
		this.syncMode = syncMode;
		// The reporter must already be non-null here; both listeners stay attached until
		// unregisterListeners is called.
		this.reporter.addListener(statusListener);
		notifier.addListener(notifierListener);
		// Start time is taken at construction, so any delay before restoring begins counts toward
		// elapsed time read by getStartTime.
		startTime = System.currentTimeMillis();
		this.jobConfig = jobConfig;
		this.sessionProvider = sessionProvider;
		this.obcEnv = obcEnv;
	}
	
	/**
	 * Restores the given job and removes its leftover node path afterwards.
	 * @param backupJob - job to restore
	 */
	public final void restoreAndCleanup(BackupJob3 backupJob) throws MSExMessageExpt, MSExMessageExpt.ExchangeFailLoadNativeDll, MSExMessageExpt$ExchangeNotInstalled, MSExMessageExpt$UnableToLoadLibrary, MSExMessageExpt.UserNotFoundExpt, CancelException 
	{
		// Depth becomes 1 for a top-level call, which makes restoreJobTree take the job's total
		// size; a nested call from the Exchange branches raises it above 1 and leaves the total
		// untouched.
		treeDepth++;
		try
		{
			restoreJobTree(backupJob, null);
		}
		finally
		{
			treeDepth--;
		}
		// After the tree is restored, a leftover node path for this job type is mapped to local
		// disk and removed; File.delete removes a directory only when it is empty.
		String displayNode = RestoreUtil.getLeftoverPath(backupJob, jobConfig.getType());
		if (displayNode != null)
		{
			File displayLocal = toLocalFile(displayNode);
			displayLocal.delete();
		}
	}
	
	/**
	 * @param listing - directory listing for sync deletion
	 */
	private final void restoreJobTree(BackupJob3 backupJob, Collection listing)
	    throws MSExMessageExpt, MSExMessageExpt.ExchangeFailLoadNativeDll, MSExMessageExpt$ExchangeNotInstalled, MSExMessageExpt$UnableToLoadLibrary, MSExMessageExpt.UserNotFoundExpt, CancelException
	{

		// Only the outermost job sets the total; nested jobs built for subfolders would otherwise
		// overwrite it with their own size.
		if (treeDepth == 1)
		{
			totalBytes = backupJob.getTotalSize();
		}
		// Special handling for exchange archive 
		if ("Microsoft Exchange Mail".equals(backupJob.getBackupType()))
		{
			// Exchange mail branch: folder nodes ("T") are expanded by restoring each child path
			// as a new job through restoreAndCleanup, and every other node is a single message
			// passed to restoreExchangeMail.
			MSExchangeMessageBackupManager backupManger = MSExchangeMessageBackupManager.getInstance(new MSExchangeMessageBackupEvent());
			
			try
			{
				Iterator iterator = backupJob.getNodes();
				while (iterator.hasNext())
				{
					RestoreNode node = (RestoreNode) iterator.next();
					if ("T".equals(node.getType()))
					{
						ArrayList subFiles = node.getChildren();
						for (int i = 0; i < subFiles.size(); i++)
						{
							if (cancelled)
							{
								throw new CancelException(interruptMsg);
							}
							BackupFileInfo subFile = (BackupFileInfo) subFiles.get(i);
							
							BackupJob3 subJob = new BackupJob3(backupJob.getBackupSet(), subFile.getPath(), backupJob.getBackupType());
							restoreAndCleanup(subJob);
						}
					}
					else
					{
						restoreExchangeMail(node, backupManger);
					}
				}
			}
			catch (Exception e)
			{
				throw e;
			}
		}
		
		else if ("Microsoft Exchange Mail (MAPI)".equals(backupJob.getBackupType()))
		{
			// MAPI branch: folder nodes are expanded child by child as new jobs, and message nodes
			// go to restoreMapiMail. An MSExMessageExpt inside one folder is logged and recorded
			// with the folder path, and the loop moves on to the next node.
			MAPIExMessageBackupManager backupManger = MAPIExMessageBackupManager.getInstance();

			try
			{
				Iterator iterator = backupJob.getNodes();
				while (iterator.hasNext())
				{
					RestoreNode node = (RestoreNode) iterator.next();
					if ("T".equals(node.getType()))
					{
						try
						{
							ArrayList subFiles = node.getChildren();
							for (int i = 0; i < subFiles.size(); i++)
							{
								if (cancelled)
								{
									throw new CancelException(interruptMsg);
								}
								BackupFileInfo subFile = (BackupFileInfo) subFiles.get(i);

								String exchangFolderPath = MAPINodes.getDisplayPath(node.getPath());
								// For mail folders of subtype IPF.Note, the check runs once per
								// child: if the child's folder already exists its node size is
								// taken off the total and counted as skipped; otherwise the folder
								// is created in the mailbox first.
								if (node.getSubType().equals("IPF.Note"))
								{
									if (backupManger.isFolderExist(subFile.getPath()))
									{
										String tLog = obcRes.getTextWithArg("RESTORE_SAME_DIR", exchangFolderPath);
										reporter.logInfo(tLog);
										reporter.addRecord(tLog, "", -1);
										totalBytes -= node.getSize();
										skippedCount++;
										reporter.updateProgress(new Long(-1L));
									}
									else 
									{
										reporter.logInfo(obcRes.getTextWithArg("RESTORE_MGR_CREATE_DIR", exchangFolderPath));
										reporter.addRecord(obcRes.getTextWithArg("RESTORE_MGR_CREATE_DIR", exchangFolderPath), "", -1);
										backupManger.mkdirs(node.getPath());
									}
								}

								BackupJob3 subJob = new BackupJob3(backupJob.getBackupSet(), subFile.getPath(), backupJob.getBackupType());
								restoreAndCleanup(subJob);
							}
						}
						catch(MSExMessageExpt e)
						{
							reporter.logError(e.getMessage());
							reporter.addRecord(e.getMessage(), node.getPath(), -1);
						}
					}
					else
					{
						restoreMapiMail(node, backupManger);
					}
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			finally
			{
				
			}
		}
		else
		{
			// Plain file branch. Each node maps to a local file; directory nodes recurse and then
			// clean up in sync mode, and file nodes are restored, skipped, or only have
			// permissions reapplied.
			File file;
			Iterator iterator = backupJob.getNodes();
			File currentDir = null;
			while (iterator.hasNext())
			{
				try
				{
					RestoreNode node = (RestoreNode) iterator.next();
					if (cancelled)
					{
						throw new CancelException(interruptMsg);
					}
					file = toLocalFile(node.getPath());
					
					String tLastModifiedTime = node.getLastModified();
					long lastModifiedTime = 0;
					// A null or empty timestamp becomes 0; otherwise the text must parse as a
					// long, and a parse failure is caught below, logged, and the node is skipped.
					if (tLastModifiedTime == null || "".equals(tLastModifiedTime))
					{
						lastModifiedTime = 0;
					}
					else
					{
						lastModifiedTime = Long.parseLong(tLastModifiedTime);
					}
					
					// The caller's listing holds the absolute paths of local entries found in the
					// parent directory; each path that the backup still contains is removed, so
					// whatever is left afterwards exists only locally.
					if (listing != null)
					{
						listing.remove(file.getAbsolutePath());
					}
					
					if ("T".equals(node.getType()))
					{
						Collection childList = null;
						
						// In sync mode the existing local children are listed before recursion. A
						// listing failure is ignored, leaving the list partial, which means fewer
						// local entries are considered for deletion.
						if (syncMode)
						{
							childList = new LinkedList();
							if (FileUtil.exists(file))
							{
								try 
								{
									FolderIterator folderIter = FolderIterator.getInstance(file.getAbsolutePath());
									while (folderIter.hasNext())
									{
										String childName = (String) folderIter.next();
										childList.add((new File(file, childName)).getAbsolutePath());
									}
								}
								catch(Exception e)
								{
								}
							}
						}

						// The directory is created only when a child is about to be restored, so a
						// directory node with no children is not created in this loop; its
						// modified time is set right after creation.
						ArrayList subFiles = node.getChildren();
						for (int i = 0; i < subFiles.size(); i++)
						{
							if (cancelled)
							{
								throw new CancelException(interruptMsg);
							}
							BackupFileInfo subFile = (BackupFileInfo) subFiles.get(i);

							if (!FileUtil.exists(file))
							{
								reporter.logInfo(obcRes.getTextWithArg("RESTORE_MGR_CREATE_DIR", file.getAbsolutePath()));
								reporter.addRecord(obcRes.getTextWithArg("RESTORE_MGR_CREATE_DIR", file.getAbsolutePath()), "", -1);
								FileUtil.mkdirs(file, true);
								setModifiedTime(file, lastModifiedTime);
							}

							BackupJob3 subJob = new BackupJob3(backupJob.getBackupSet(), subFile.getPath(), backupJob.getBackupType());
							// The depth is raised so the nested call does not reset totalBytes,
							// and the finally block restores it even when the child throws.
							treeDepth++;
							try
							{
								restoreJobTree(subJob, childList);
							}
							finally
							{
								treeDepth--;
							}
							// A child's permission is applied after its subtree has been restored;
							// failures are ignored so one bad permission does not stop the
							// directory.
							if (subFile.getPermission() != null && !"".equals(subFile.getPermission()))
							{
								PermissionRequest request = new PermissionRequest(subFile.getPath(), 
										toLocalFile(subFile.getPath()).getAbsolutePath(), subFile.getPermission());
								try
								{
									setFilePermission(request, false, FileUtil.isFile(file));
								}
								catch (Exception ex)
								{
									// do nothing
								}
							}
						}
						
						// Entries still in childList have no node in the backup. Each one's node
						// path is this directory's path plus its name, for example "/data" and
						// "old.txt" give "/data/old.txt", and that path decides how deletion is
						// confirmed.
						if (syncMode)
						{
							Iterator it = childList.iterator();
							while (it.hasNext())
							{
								File syncFile = new File((String) it.next());
								String syncNodePath = node.getPath();
								if (!syncNodePath.endsWith(File.separator))
								{
									syncNodePath += File.separator;
								}
								syncNodePath += syncFile.getName();
								if (syncFile.isFile())
								{
									deleteSyncFile(syncFile, syncNodePath);
								}
								else if (syncFile.isDirectory())
								{
									deleteSyncDir(syncFile, syncNodePath);
								}
							}
						}

						// Directories end here; the file handling below applies to non-directory
						// nodes only.
						continue; // done with dirs - go for next node in dir list
					}

					// A value this large is a 17-digit "yyyyMMddHHmmssSSS" timestamp rather than
					// epoch milliseconds, so it is reparsed; an unparseable date becomes 0.
					if (lastModifiedTime > 19700000000000000L)
					{
						Date d = DateFormatter.parse(tLastModifiedTime, "yyyyMMddHHmmssSSS");
						lastModifiedTime = d != null ? d.getTime() : 0;
					}

					// For an existing target: an equal modified time with no permission to apply
					// (or permissions disabled) is a skip; a different time on a regular file goes
					// to the overwrite dialog; an equal time with a permission, or a target that
					// is not a regular file, falls through to reapplying the permission only.
					if (FileUtil.exists(file))
					{
						String permission = node.getPermission();

						if (!"T".equals(node.getType()))
						{
							// the file already exists in the target
							if (lastModifiedTime == FileUtil.lastModified(file))
							{
								// restore only if permission is different
								if (permission == null || "".equals(permission)
										|| !allowPermissionSet)
								{
									String tLog = obcRes.getTextWithArg("LOCAL_DECRYPT_CMD_SAME_FILE_MSG", file.getAbsolutePath());
									reporter.logInfo(tLog);
									reporter.addRecord(tLog, "", -1);
									totalBytes -= node.getSize();
									skippedCount++;
									reporter.updateProgress(new Long(-1L));
									continue;
								}
							}
							else if (FileUtil.isFile(file))
							{
								// ask for overwrite
								if (confirmOverwrite(file.getAbsolutePath(), node.getSize()))
								{
									restoreFile(node, file, lastModifiedTime);
								}
								continue;
							}
						}
						// Reached when the content is not restored; restore is true so the
						// permission code can report the item as skipped when nothing changes.
						PermissionRequest request = new PermissionRequest(
								node.getPath(), toLocalFile(node.getPath()).getAbsolutePath(),
								permission);
						setFilePermission(request, true, FileUtil.isFile(file));
					}
					else
					// file not exist in the target
					{
						restoreFile(node, file, lastModifiedTime);
					}
					
					// When this job type replaces the backup source, the file's parent directory
					// is removed afterwards; File.delete succeeds only if that directory is empty.
					if (RestoreUtil.isReplaceBackupSource(jobConfig.getType(), file))
					{
						file.getParentFile().delete();
					}
				}
				catch (CancelException excp)
				{
					throw excp;
				}
				catch (Exception e)
				{
					// Any failure other than cancellation is logged and the loop continues with
					// the next node.
					reporter.logError(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Does nothing outside sync mode. An IOException from the delete is logged and recorded as a
	 * delete record rather than thrown, while a cancel from the dialog propagates.
	 */
	private final void deleteSyncFile(File file, String syncNodePath) throws CancelException
	{
		if (!syncMode)
		{
			return;
		}
		
		try
		{
			if (confirmDeleteForSync(file.getAbsolutePath(), syncNodePath))
			{
				FileUtil.delete(file);
			}
		}
		catch (IOException e)
		{
			reporter.logInfo("fail to delete (for sync) " + e.getMessage());
			reporter.addDeleteRecord("fail to delete (for sync)", e.getMessage(), -1);
		}
	}
	
	/**
	 * Deletes depth-first: files and subdirectories inside are offered for deletion before the
	 * directory itself, and every entry underneath is confirmed against the same syncNodePath.
	 */
	private final void deleteSyncDir(File dir, String syncNodePath) throws CancelException
	{
		if (!syncMode)
		{
			return;
		}
		
		FolderIterator folderIter = FolderIterator.getInstance(dir.getAbsolutePath());
		while (folderIter.hasNext())
		{
			String childName = (String) folderIter.next();
			File childDir = new File(dir, childName);
			if (FileUtil.isFile(childDir))
			{
				deleteSyncFile(childDir, syncNodePath);
			}
			else if (FileUtil.isDirectory(childDir))
			{
				deleteSyncDir(childDir, syncNodePath);
			}
		}
		
		// call after deleting sub files or dir, or directory will not be empty
		deleteSyncFile(dir, syncNodePath);
	}
	
	/**
	 * Rebuilds one file from its delta chain. With a full part, the chain is decrypted and merged
	 * into two temporary files that DeltaFileWriter combines into the target, or streams through
	 * an untar task when the job replaces the backup source; otherwise DeltaDecryptTask writes the
	 * target directly. Timestamp, fork length and permission are applied afterwards. Cancellation
	 * and checksum failures surface as CancelException.
	 */
	public final void restoreFile(RestoreNode node, File file,
								  long lastModifiedTime)
	{
		try
		{
			if (jobConfig != null)
			{
				// For encrypted targets of this job type, the file is redirected to the target
				// FileEncryptionUtil gives for it before anything is written.
				if (FileEncryptionUtil.isEncrypted(jobConfig.getType(), file))
				{
					file = FileEncryptionUtil.getTargetFile(file);
				}
			}

			ArrayList fullList = new ArrayList();
			ArrayList deltaList = new ArrayList();

			ArrayList subList = node.getDeltaChain();
			reporter.startFile(new Long(node.getSize()));
			// An invalid chain is reported as corrupt and the file is left untouched; the
			// permission step at the end is skipped as well.
			if (!isDeltaChainValid(subList))
			{
				reporter.logError(obcRes.getText("DELTA_CORRUPT"));
				reporter.addRecord(obcRes.getText("DELTA_CORRUPT"), file.getAbsolutePath(), -1);
				return;
			}
			// Entries are split by isFull while keeping chain order, since the merge task receives
			// full and delta parts separately.
			for (int i = 0; i < subList.size(); i++)
			{
				if (cancelled)
				{
					throw new CancelException(interruptMsg);
				}
				BackupFileInfo subFile = (BackupFileInfo) subList.get(i);
				if (subFile.isFull())
				{
					fullList.add(subFile);
				}
				else
				{
					deltaList.add(subFile);
				}
			}

			DeltaApplier app = null;
			try
			{
				File destDir = file.getParentFile();
				
				// Temporary merge files are created in the target's own directory, so they sit on
				// the same volume; the finally block below deletes both whether or not the merge
				// succeeds.
				if (fullList.size() != 0)
				{
					deltaState = new EventDispatcher();
					// have to merge with full file
					File fullT = new File(destDir, "_decryptFull.tmp");
					File deltaT = new File(destDir, "_decryptDelta.tmp");
					RandomAccessBuffer fs = null;
					
					try
					{
						try
						{
							app = new DeltaDecryptMergeTask(fullList, deltaList, destDir, deltaT, fullT, reporter, this, deltaState);
						}
						catch (Exception e)
						{
							throw e;
						}
						app.decryptAndMerge();

						if (cancelled)
						{
							throw new CancelException(interruptMsg);
						}

						reporter.logInfo(mergeDecryptMsg);
						reporter.addRecord(mergeDecryptMsg,
									 file.getAbsolutePath(),
									 -1);

						// Opens the merged delta file read-only for the writer; it is closed on
						// both paths and again in finally, so every exit releases it.
						fs = new RandomAccessBuffer(deltaT, "r", 15, 33554432);
						DeltaFileWriter writer = new DeltaFileWriter(fullT, fs, deltaState);
						
						// When the job replaces the backup source, the merged stream is not
						// written to the file: a feeder thread pushes it through a pipe into an
						// UntarTask, which writes "_restore.tmp" under the untar destination.
						if (RestoreUtil.isReplaceBackupSource(jobConfig.getType(), file))
						{
							// stream the merged file into an untar task writing to a temporary destination
							PipedInputStream tPipedIn = null;
							PipedOutputStream tPipedOut = null;

							int pipeSize = 4096;
							Class pipedInClass;
							Class arg[] = { Integer.TYPE };

							// Reflection looks for a PipedInputStream constructor taking a buffer
							// size so the pipe gets pipeSize bytes; any reflection failure falls
							// back to the default constructor with its fixed buffer. The loaded
							// class is cached in pipedStreamClass.
							try
							{
								pipedInClass = pipedStreamClass != null ? pipedStreamClass : (pipedStreamClass = loadClass("java.io.PipedInputStream"));
								Constructor con = pipedInClass.getConstructor(arg);
								tPipedIn = (PipedInputStream) con.newInstance(new Integer(pipeSize));
							}
							catch (NoSuchMethodException ex)
							{
								tPipedIn = new PipedInputStream(); //pipeSize cannot be changed
							}
							catch (SecurityException ex)
							{
								tPipedIn = new PipedInputStream(); //pipeSize cannot be changed
							}
							catch (InstantiationException ex)
							{
								tPipedIn = new PipedInputStream(); //pipeSize cannot be changed
							}
							catch (IllegalAccessException ex)
							{
								tPipedIn = new PipedInputStream(); //pipeSize cannot be changed
							}
							catch (IllegalArgumentException ex)
							{
								tPipedIn = new PipedInputStream(); //pipeSize cannot be changed
							}
							catch (InvocationTargetException ex)
							{
								tPipedIn = new PipedInputStream(); //pipeSize cannot be changed
							}

							tPipedOut = new PipedOutputStream(tPipedIn);
							
							// A null destination stops this file with an error naming it; the
							// catch below logs it as a decrypt error.
							File destFolder = RestoreUtil.getUntarDestination(file);
							if (destFolder == null)
							{
								throw new Exception(obcRes.getText("BS_MSWIN_SYSTEM_CANNOT_DETERMINE_UNTAR_DESTINATION") + "\n" + file.getAbsolutePath());
							}
							
							String tempRestoreFileName = "_restore.tmp";
							UntarTask tTarTask = new UntarTask(tPipedIn, pipeSize, destFolder, tempRestoreFileName, null, reporter);
							Thread untarThread = tTarTask.createThread();
							Thread streamThread = new Thread(new PipeFeeder(writer, tPipedOut));

							// Both threads are joined, so the untar has finished reading the pipe
							// before the buffer is closed and its result is checked.
							untarThread.start();
							streamThread.start();
							untarThread.join();
							streamThread.join();
							
							try
							{
								Thread.currentThread().sleep(2000);
							}
							catch (Exception exe)
							{
							}
							
							try
							{
								fs.close();
							}
							catch (IOException exe)
							{
							}
							
							// An exception captured by the untar thread is rethrown here, so a
							// failed extraction is reported like any other merge failure.
							UntarResult untarResult = tTarTask.getResult();
							if (untarResult.exception != null)
							{
								throw untarResult.exception;
							}						
						}
						else
						{
							writer.writeTo(file);
							
							try
							{
								Thread.currentThread().sleep(2000);
							}
							catch (Exception exe)
							{
							}
							
							try
							{
								fs.close();
							}
							catch (IOException exe)
							{
							}
						}
					}
					catch (Exception e)
					{
						// A merge or write failure is logged and the method returns, which skips
						// the timestamp, counters and the permission step at the end.
						reporter.logError(obcRes.getTextWithArgs("DECRYPT_MGR_ERROR", node.getPath(), e.getMessage()));
						reporter.addRecord(obcRes.getTextWithArgs("DECRYPT_MGR_ERROR",
								node.getPath(),
								e.getMessage()),
								"",
								-1);
						return;
					}
					finally
					{
						if (fs != null)
						{
							try
							{
								fs.close();
							}
							catch (IOException exe)
							{
							}
						}
						// Removes the two temporary merge files on every exit from the merge path.
						fullT.delete();
						deltaT.delete();
					}
				}
				else
				{
					// With no full part, the deltas are decrypted straight into the target; the
					// task is told whether the job replaces the backup source.
					boolean isReplaceBackupSrc = RestoreUtil.isReplaceBackupSource(jobConfig.getType(), file);
					app = new DeltaDecryptTask(deltaList, destDir, file, reporter, this, isReplaceBackupSrc);
					app.decryptAndMerge();
				}

				String para[] = new String[2];
				para[0] = file.getAbsolutePath();
				para[1] = Long.toString(node.getSize());

				// For Mac fork files, on Mac 10.2 or later the fork length is set through macUtil;
				// elsewhere the file is truncated to the fork length when it is longer and left
				// alone when shorter.
				if ("MAC_FORK_FILE".equals(node.getSubType()))
				{
					long forkLength = node.getForkLength();
					if (isMacOsTenTwo)
					{
						try
						{
							macUtil.setFork(file.getAbsolutePath(), forkLength);
						}
						catch (IOException e)
						{
							reporter.logError(e.getMessage());
						}
					}
					else if (file.length() > forkLength)
					{
						RandomAccessFile randAccessFile = new RandomAccessFile(
								file, "rw");
						randAccessFile.setLength(forkLength);
						randAccessFile.close();
					}
				}
				// Success bookkeeping: the timestamp is set after all writes, then the restored
				// count rises and listeners get the path and size.
				setModifiedTime(file, lastModifiedTime);
				restoredCount++;
				reporter.updateProgress(new Long(-1L));
				reporter.fileRestored(para);
			}
			catch (DeltaCorruptException e)
			{
				// A corrupt delta is recorded as a warning and does not stop the restore.
				reporter.logWarning(e.getMessage());
				reporter.addRecord(e.getMessage(), "", -1);

			}
			catch (CancelException excp)
			{
				throw excp;
			}
			catch (ChecksumException exe)
			{
				// A checksum failure ends the whole restore as a user interruption rather than
				// skipping one file.
				throw new CancelException(interruptMsg);
			}
			catch (Exception e)
			{
				reporter.logError(e.getMessage());
			}

			// The permission is reapplied only when the task did not report the file as skipped;
			// restore is false here, so unchanged permissions are logged with the plain "same
			// permission" message.
			boolean skip = app.isSkipped();
			String permission = node.getPermission();
			if (permission != null && !"".equals(permission) && !skip)
			{
				PermissionRequest request = new PermissionRequest(node.getPath(), toLocalFile(node.getPath()).getAbsolutePath(), permission);
				try
				{
					setFilePermission(request, false, FileUtil.isFile(file));
				}
				catch (Exception ex)
				{
					// do nothing
				}
			}
		}
		catch (Throwable t)
		{
			// Any throwable, checked ones such as CancelException included, is rethrown unchanged
			// through rethrow, because this method declares no checked exceptions.
			throw rethrow(t);
		}
	}
	
	/**
	 * Maps a logical backup path to a local file. Separators are first converted to the
	 * platform's. An empty targetDir keeps the path as is. Otherwise, with prefix "C:/data" and
	 * target "/r": "C:/data/a/b.txt" becomes "/r/a/b.txt"; "C:/data" alone becomes "/r/data"; and
	 * "C:/database/x", which only shares characters with the prefix, is kept whole with ":" turned
	 * to "_", giving "/r/C_/database/x". Every non-empty target goes through getTargetChild.
	 */
	private final File toLocalFile(String logicalName)
	{
		String escapedLogicalName = logicalName;
		String escapedSourcePrefix = sourcePrefix;

		// trying to support MS Windows and Unix paths side by side on either platform
		if (File.separator.equals("\\") && logicalName.indexOf("/") != -1)
		{
			escapedLogicalName = StringEscaper.replace(logicalName, "/", "\\");
			escapedSourcePrefix = StringEscaper.replace(sourcePrefix, "/", "\\");
		}
		if (File.separator.equals("/") && logicalName.indexOf("\\") != -1)
		{
			escapedLogicalName = StringEscaper.replace(logicalName, "\\", "/");
			escapedSourcePrefix = StringEscaper.replace(sourcePrefix, "\\", "/");
		}
		// An empty target path means restore to the original location, so the logical path is used
		// directly and no containment check applies.
		if ("".equals(targetDir.getPath()))
		{
			return new File(escapedLogicalName);
		}
		else if ("".equals(escapedSourcePrefix) && !"".equals(targetDir.getPath()))
		{
			//convert ":" to "_" in path for restore to different platform
			logicalName = StringEscaper.replace(escapedLogicalName, ":", "_");
			if (logicalName.startsWith("/") || logicalName.startsWith("\\"))
			{
				logicalName = logicalName.substring(1);
			}
			return getTargetChild(logicalName);
		}
		else if (!escapedLogicalName.startsWith(escapedSourcePrefix) || (escapedLogicalName.length() > escapedSourcePrefix.length() && !escapedSourcePrefix.endsWith("/") && !escapedSourcePrefix.endsWith("\\") && escapedLogicalName.charAt(escapedSourcePrefix.length()) != '/' && escapedLogicalName.charAt(escapedSourcePrefix.length()) != '\\'))
		{
			//convert ":" to "_" in path for restore to different platform
			logicalName = StringEscaper.replace(escapedLogicalName, ":", "_");
			if (logicalName.startsWith("/") || logicalName.startsWith("\\"))
			{
				logicalName = logicalName.substring(1);
			}
			return getTargetChild(logicalName);
		}
		else if (escapedLogicalName.equals(escapedSourcePrefix))
		{
			// A node that is exactly the prefix lands under the target by its last name component.
			return getTargetChild(FileUtil.getName(escapedSourcePrefix));
		}
		else
		{
			// Under the prefix, only the remainder is kept and one leading separator is dropped so
			// it resolves relative to the target.
			logicalName = escapedLogicalName.substring(escapedSourcePrefix.length());
			if (logicalName.startsWith("/") || logicalName.startsWith("\\"))
			{
				logicalName = logicalName.substring(1);
			}
			return getTargetChild(logicalName);
		}
	}
	
	/**
	 * Resolves name under targetDir and, when the target is non-empty, compares normalized
	 * absolute paths. A name such as "../x" with target "/r" resolves to "/x", which does not
	 * start with "/r", so IllegalArgumentException is thrown instead of returning a file.
	 */
	private final File getTargetChild(String name)
	{
		File child = new File(targetDir, name);
		if (!"".equals(targetDir.getPath()))
		{
			Path base = targetDir.getAbsoluteFile().toPath().normalize();
			if (!child.getAbsoluteFile().toPath().normalize().startsWith(base))
			{
				throw new IllegalArgumentException("Invalid restore path: " + name);
			}
		}
		return child;
	}
	
	/**
	 * Check if the given delta chain is valid. Each entry must follow on from the job of
	 * the entry before it, and at most one entry may belong to the current job.
	 * @param deltaChain
	 */
	final boolean isDeltaChainValid(ArrayList deltaChain)
	{
		// Walks the chain checking that each entry's job equals the previous entry's next job. For
		// example A(next B), B(next Current), Current passes, while a second entry named "current"
		// in any case fails. An empty chain is valid.
		int currentCount = 0;
		String prevJobName = "";
		for (int i = 0; i < deltaChain.size(); i++)
		{
			BackupFileInfo node = (BackupFileInfo) deltaChain.get(i);
			if (i != 0 && !prevJobName.equals(node.getBackupJob()))
			{
				return false;
			}
			prevJobName = node.getNextJob();
			if ("Current".toLowerCase().equals(node.getBackupJob().toLowerCase())) // case-insensitive match on the current job
			{
				if (0 == currentCount)
				{
					currentCount++;
				}
				else
				{
					System.out.println("no current job");
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * @param mailNode - mail node
	 * @param msExchangeMessageBackupManager - msExchange backup manager
	 */
	public final void restoreExchangeMail(MailRestoreNode mailNode, MSExchangeMessageBackupManager msExchangeMessageBackupManager)
			throws CancelException
	{
		// Restores one Exchange message: it skips if an identical message already exists, or if
		// the mailbox lookup returns an empty id, and otherwise asks before overwriting. It then
		// decrypts the chain into a local copy under targetDir, hands that copy to the backup
		// manager, and deletes the local copy's top folder.
		if (cancelled)
		{
			throw new CancelException(interruptMsg);
		}
		
		ArrayList subList = mailNode.getChildren();
		// Nodes with children are folders and were handled by the caller, so only leaf messages
		// are restored.
		if (!subList.isEmpty())
		{
			return;
		}
	
		ArrayList fullList = new ArrayList();
		ArrayList deltaList = new ArrayList();
		
		String tLogicalName = mailNode.getPath();
		
		File targetFile = toLocalFile(tLogicalName);
		// Computed before restoring so the whole staged folder tree under targetDir can be removed
		// after the message is handed to Exchange.
		File topFile = getTopFolder(tLogicalName);

		String tLastModifiedTime = mailNode.getLastModified();
		long lastModifiedTime = 0;
		lastModifiedTime = Long.parseLong(tLastModifiedTime);

		// The timestamp must parse as a long; values above this threshold are 17-digit date text
		// and are reparsed as in restoreJobTree.
		if (lastModifiedTime > 19700000000000000L)
		{
			Date d = DateFormatter.parse(tLastModifiedTime, "yyyyMMddHHmmssSSS");
			lastModifiedTime = d != null ? d.getTime() : 0;
		}

		try
		{
			// The existing message is identical only if id, sender, recipients, subject and both
			// dates all match; any lookup failure other than cancellation is treated as "not
			// present" and the restore continues.
			ExMessageNodes.Node tNode = msExchangeMessageBackupManager.getSingleNode(mailNode.getPath());
			if (tNode != null)
			{
				ExMessageNodes.ExMessageMailNode newMailNode = (ExMessageNodes.ExMessageMailNode) tNode;

				String tId = newMailNode.getId();
				String tFrom = newMailNode.getFrom();
				String tTo = newMailNode.getTo();
				String tSubject = newMailNode.getSubject();
				String tReceiveDate = newMailNode.getReceivedDate();
				String tSentDate = newMailNode.getSentDate();

				if (tId.equals(mailNode.getMessageId())
						&& tFrom.equals(mailNode.getFrom())
						&& tTo.equals(mailNode.getTo())
						&& tSubject.equals(mailNode.getSubject())
						&& tReceiveDate.equals(mailNode.getReceivedDate())
						&& tSentDate.equals(mailNode.getSentDate()))
				{
					String tLog = obcRes.getTextWithArg("MAIL_SAME_MAIL_MSG",
							targetFile.getAbsolutePath());
					reporter.logInfo(tLog);
					reporter.addRecord(tLog, "", -1);
					totalBytes -= mailNode.getSize();
					skippedCount++;
					reporter.updateProgress(new Long(-1L));

					return;
				}
				else if ("".equals(tId))
				{
					// An empty id from the lookup is logged as not found and the message is
					// counted as skipped without restoring.
					String tLog = obcRes.getText("BS_MSEXCHANGE_NOT_FOUND");
					reporter.logInfo(tLog);
					reporter.addRecord(tLog, "", -1);
					totalBytes -= mailNode.getSize();
					skippedCount++;
					reporter.updateProgress(new Long(-1L));

					return;
				}
				else if (!confirmOverwrite(mailNode.getPath(), mailNode.getSize()))
				{
					// overwrite?
					return;
				}
			}
		}
		catch (CancelException ce)
		{
			throw ce;
		}
		catch (Exception ex)
		{
			// not exist, continue restore
		}

		ArrayList l = mailNode.getDeltaChain();
		if (!isDeltaChainValid(l))
		{
			reporter.logError(obcRes.getText("DELTA_CORRUPT"));
			reporter.addRecord(obcRes.getText("DELTA_CORRUPT"), targetFile.getAbsolutePath(), -1);
			return;
		}
		for (int i=0; i <l.size(); i++)
		{
			if (cancelled)
			{
				throw new CancelException(interruptMsg);
			}
			BackupFileInfo file = (BackupFileInfo) l.get(i);
			if (file.isFull())
			{
				fullList.add(file);
			}
			else
			{
				deltaList.add(file);
			}
		}

		// Unlike restoreFile, a chain without any delta entry is reported as corrupt here.
		if (deltaList.size() == 0)
		{
			reporter.logError(obcRes.getText("DELTA_CORRUPT"));
			reporter.addRecord(obcRes.getText("DELTA_CORRUPT"), targetFile.getAbsolutePath(), -1);
			return;
		}
		try
		{
			reporter.startFile(new Long(mailNode.getSize()));

			// step 1: decrypt to a temporary file, merge if it has full
			File destDir = targetFile.getParentFile();
			// The decrypted message is staged next to its target path under targetDir; temporary
			// merge files are deleted in the finally block.
			File fullT = new File(destDir, "_decryptFull.tmp");

			if (fullList.size() != 0)
			{
				deltaState = new EventDispatcher();
				// have to merge with full file
				
				File deltaT = new File(destDir, "_decryptDelta.tmp");
				try
				{
					DeltaDecryptMergeTask app = new DeltaDecryptMergeTask(fullList, deltaList, destDir, deltaT, fullT, reporter, this, deltaState);
					app.run();

					if (cancelled)
					{
						throw new CancelException(interruptMsg);
					}

					reporter.logInfo(mergeDecryptMsg);
					reporter.addRecord(mergeDecryptMsg, "", -1);

					DeltaFileWriter writer = new DeltaFileWriter(fullT, deltaT, deltaState);
					writer.writeTo(targetFile);
					setModifiedTime(targetFile, lastModifiedTime);
				}
				finally
				{
					fullT.delete();
					deltaT.delete();
				}
			}
			else
			{
				DeltaApplier app = new DeltaDecryptTask(deltaList, destDir, targetFile, reporter, this);
				app.decryptAndMerge();
				setModifiedTime(targetFile, lastModifiedTime);
			}

			// step 2: notification
			String para[] = new String[2];
			// Listeners get the web display form of the mail path rather than the local staging
			// file.
			para[0] = MAPINodes.getWebDisplayPath(mailNode.getPath());
			para[1] = Long.toString(mailNode.getSize());
			reporter.fileRestored(para);

			// Only messages with a non-empty id are pushed into Exchange and counted; the staged
			// folder tree is deleted afterwards.
			if (mailNode.getMessageId() != null
					&& !"".equals(mailNode.getMessageId()))
			{
				msExchangeMessageBackupManager.restoreMSExchangeMessage(mailNode.getPath(), targetFile.getAbsolutePath());

				// delete the top-most directory, as a nested mail node path is restored into nested folders
				if (topFile.exists())
				{
					FileUtil.deleteTree(topFile);
				}

				restoredCount++;
				reporter.updateProgress(new Long(-1L));
			}
		}
		catch (DeltaCorruptException e)
		{
			reporter.logWarning(e.getMessage());
		}
		catch (CancelException excp)
		{
			throw excp;
		}
		catch (ChecksumException exe)
		{
			throw new CancelException(interruptMsg);
		}
		catch (Exception e)
		{
			reporter.logError(e.getMessage());
		}
	}
	
	/**
	 * @param mailNode - mail node
	 * @param mapiExMessageBackupManager - mapi message backup manager
	 */
	public final void restoreMapiMail(MailRestoreNode mailNode, MAPIExMessageBackupManager mapiExMessageBackupManager)
			throws CancelException
	{
		// Restores one MAPI message by decrypting it into a uniquely named .msg file directly in
		// targetDir, importing it into the message's parent folder, and deleting the staged file.
		// Folder nodes return at once.
		if (cancelled)
		{
			throw new CancelException(interruptMsg);
		}

		if ("T".equals(mailNode.getType()))
		{
			return;
		}

		// step 0: save status before restore processing
		reporter.startFile(new Long(mailNode.getSize()));

		// step 1: get delta/full chain
		ArrayList fullList = new ArrayList();
		ArrayList deltaList = new ArrayList();
		ArrayList l = mailNode.getDeltaChain();

		String tLogicalName = mailNode.getPath();
		String tNodeLabel = MAPINodes.getDisplayPath(tLogicalName, mailNode.getSubject());
		// The parent of the logical path names the mailbox folder used for both the existence
		// check and the import.
		String tLocalDirName = new File(mailNode.getPath()).getParent();
		// A millisecond timestamp gives the staged file its name, so it does not reuse the logical
		// name or nested folders.
		String tLocalFileName = Long.toString(System.currentTimeMillis());
		tLocalFileName += ".msg";

		File targetFile = new File(targetDir, tLocalFileName);

		try
		{
			// An existing message with the same id is logged, taken off the total and counted as
			// skipped; a lookup failure lets the restore go ahead.
			if (mapiExMessageBackupManager.isMessageExist(tLocalDirName, mailNode.getMessageId()))
			{
				String tLog = obcRes.getTextWithArg("MAIL_SAME_MAIL_MSG",
						tNodeLabel);
				reporter.logInfo(tLog);
				reporter.addRecord(tLog, "", -1);
				totalBytes -= mailNode.getSize();
				skippedCount++;
				reporter.updateProgress(new Long(-1L));

				return;
			}
		}
		catch (Exception ex)
		{
			// not exist, continue restore
		}

		// An invalid chain is only logged here; no record is added.
		if (!isDeltaChainValid(l))
		{
			reporter.logError(obcRes.getText("DELTA_CORRUPT"));
			return;
		}
		for (int i=0; i <l.size(); i++)
		{
			if (cancelled)
			{
				throw new CancelException(interruptMsg);
			}
			BackupFileInfo file = (BackupFileInfo) l.get(i);
			if (file.isFull())
			{
				fullList.add(file);
			}
			else
			{
				deltaList.add(file);
			}
		}
		try
		{
			// step 2: decrypt to a temporary file, merge if it has full
			File fullT = new File(targetDir, "_decryptFull.tmp");

			if (fullList.size() != 0)
			{
				deltaState = new EventDispatcher();
				// have to merge with full file
				File deltaT = new File(targetDir, "_decryptDelta.tmp");

				try
				{
					DeltaDecryptMergeTask app = new DeltaDecryptMergeTask(fullList, deltaList,
												   targetDir, deltaT, fullT, reporter, this, deltaState);
					app.run();

					if (cancelled)
					{
						throw new CancelException(interruptMsg);
					}

					reporter.logInfo(mergeDecryptMsg);
					reporter.addRecord(mergeDecryptMsg, "", -1);

					DeltaFileWriter writer = new DeltaFileWriter(fullT, deltaT,deltaState);
					writer.writeTo(targetFile);
				}
				catch (Exception ex)
				{
					reporter.logError(obcRes.getTextWithArgs("DECRYPT_MGR_ERROR", mailNode.getPath(),
							ex.getMessage()));
					reporter.addRecord(obcRes.getTextWithArgs("DECRYPT_MGR_ERROR", mailNode.getPath(), ex.getMessage()), "", -1);
					// A failed merge removes any partly written staging file before returning.
					if (targetFile.exists())
					{
						FileUtil.delete(targetFile);
					}
					return;
				}
				finally
				{
					fullT.delete();
					deltaT.delete();
				}
			}
			else
			{
				DeltaApplier app = new DeltaDecryptTask(deltaList,
						targetDir, targetFile, reporter, this);
				app.decryptAndMerge();
			}

			// step 3: notification
			String para[] = new String[2];
			para[0] = tNodeLabel;
			para[1] = Long.toString(mailNode.getSize());
			reporter.fileRestored(para);

			if (mailNode.getMessageId() != null
					|| "".equals(mailNode.getMessageId()))
			{
				try
				{
					// On an MSExMessageExpt the MAPI session is refreshed and the import retried
					// once; a second failure is logged as a skipped message.
					mapiExMessageBackupManager.restoreMessage(tLocalDirName, targetFile.getAbsolutePath());
					restoredCount++;
					reporter.updateProgress(new Long(-1L));
				}
				catch (MSExMessageExpt ex)
				{
					BackupLogger.log("LocalDecryCmd", "Restart MAPI Session");
					mapiExMessageBackupManager.refreshSession();
					try
					{
						mapiExMessageBackupManager.restoreMessage(tLocalDirName, targetFile.getAbsolutePath());

						restoredCount++;
						reporter.updateProgress(new Long(-1L));
					}
					catch (MSExMessageExpt ex1)
					{
						reporter.logError(obcRes.getTextWithArgs("SKIP_RESTORE_FILE", MAPINodes.getDisplayPath(mailNode.getPath(), mailNode.getSubject()), ex1.getMessage()));
					}
				}
				catch (Exception ex)
				{
					reporter.logError(ex.getMessage());
				}

				// The staged .msg file is removed whether or not the import succeeded.
				if (targetFile.exists())
				{
					FileUtil.delete(targetFile);
				}
			}
		}
		catch (ChecksumException exe)
		{
			throw new CancelException(interruptMsg);
		}
		catch (Exception ex)
		{
			reporter.logError(ex.getMessage());
		}
	}
	
	/**
	 * @param tLogicalName - logical name of the node
	 * @return top folder object
	 */
	private final File getTopFolder(String tLogicalName)
	{
		// Example: "/Inbox/Sub/msg" drops its leading "/" and yields the target child "Inbox"; a
		// path with no "/" yields itself.
		File topFolder = null;
		// The top folder is the part of the logical path before the first "/", or the whole path
		// if there is none. A leading "/" is ignored.
		if (tLogicalName.startsWith("/"))
		{
			tLogicalName = tLogicalName.substring(1);
		}
		if (tLogicalName.indexOf("/") != -1)
		{
			topFolder = getTargetChild(tLogicalName.substring(0, tLogicalName.indexOf("/")));
		}
		else
		{
			topFolder = getTargetChild(tLogicalName);
		}
		return topFolder;
	}
	
	/**
	 * @param request - permission request object
	 * @param restore - restore
	 * @param showMsg - show message
	 */
	private final void setFilePermission(PermissionRequest request, boolean restore,
			boolean showMsg)
	{
	    // permissions are always applied on Mac
	    if (!Platform.IS_MAC && !allowPermissionSet)
	    {
			return;
		}
		
		// localFileName holds the request's logical path and localLogicalName its local path. The
		// permission text carries "OS=" and a three-letter tag, WIN, LIN or MAC, followed by
		// platform fields; each branch compares the stored values with the current ones and writes
		// only when they differ, logging a "same" message otherwise.
		String localFileName = request.getLogicalPath();
		String localLogicalName = request.getLocalPath();
		String requestPermission = request.getPermission();
		// A missing local file is an error for the log and nothing is applied.
		if (!FileUtil.exists(new File(localLogicalName)))
		{
			String errStr = obcRes.getTextWithArg("BS_FILE_DOES_NOT_EXIST",
					localLogicalName);
			reporter.logError(errStr);
			return;
		}

		// The record must hold at least "OS=" plus three characters, and three characters must
		// follow the first "OS="; shorter records are ignored silently.
		if (requestPermission != null
				&& requestPermission.length() >= "OS=".length() + 3)
		{
			int i = requestPermission.indexOf("OS=");
			i += "OS=".length();
			if (requestPermission.length() < i + 3)
			{
				return;
			}
			String options = requestPermission.substring(i, i + 3);
			if (!FileUtil.exists(new File(localLogicalName)))
			{
				String errStr = obcRes.getTextWithArg("BS_FILE_DOES_NOT_EXIST", localLogicalName);
				reporter.logError(errStr);
				return;
			}
			// Permissions are applied only when the logical and local paths end in the same name,
			// so a file restored under another name keeps its defaults.
			boolean sameFileName = isSameFileName(localFileName, localLogicalName);
			if (sameFileName)
			{
				if ("WIN".equals(options))
				{
					if (useNativeAttrs)
					{
						try
						{
							// WIN records look like "ATTR=<int>SD=<descriptor>": for
							// "ATTR=32SD=xyz" the attribute is 32 and the descriptor "xyz"; an
							// empty attribute counts as 0.
							int j = requestPermission.indexOf("ATTR=") + "ATTR=".length();
							int k = requestPermission.indexOf("SD=");

							if ((j >= 0) && (k >= 0))
							{
								String attrStr = requestPermission.substring(j, k);
								String sdStr = requestPermission.substring(k + "SD=".length());
								int attr = 0;
								if (attrStr != null && !"".equals(attrStr))
								{
									attr = Integer.parseInt(attrStr);
								}
								String permissionStr = winUtil.getWinSecurityDescriptor(localLogicalName, notifier);
								int fileAttr = winUtil.getFileAttr(localLogicalName);

								// Nothing is written when the descriptor and attributes match, or
								// when the record carries an empty descriptor with attribute 0.
								if ((isSameSecurityDescriptor(permissionStr, sdStr) && fileAttr == attr)
										|| ("".equals(sdStr) && 0 == attr))
								{
									String messageStr = obcRes.getTextWithArg("BS_SAME_PERMISSION_FOUND", localLogicalName);
									if (restore && showMsg)
									{
										messageStr = obcRes.getTextWithArgs("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", 
											obcRes.getText("LOCAL_DECRYPT_CMD_SKIP_MSG"), localLogicalName);
									}
									reporter.logInfo(messageStr);
									reporter.addRecord(obcRes.getText("LOCAL_DECRYPT_CMD_SKIP_MSG"), localLogicalName, -1);
								}
								else
								{
									String messageStr = obcRes.getText(obcRes.getTextWithArg("BS_GENERAL_MSG_WITH_SYMBOL", obcRes.getText("BS_FPERMIT_SET_PERMISSION")));

									reporter.logInfo(obcRes.getTextWithArgs("BS_GENERAL_MSG", messageStr, localLogicalName));
									reporter.addRecord(messageStr, localLogicalName, -1);
									// Drive roots get only the security descriptor; other paths
									// get attributes and descriptor together.
									if (isProtectedPath(localLogicalName))
									{
										winUtil.setSecurityDescriptor(localLogicalName, sdStr);
									}
									else
									{
										winUtil.setFileAttrWithSecurityDescriptor(localLogicalName, sdStr, attr);
									}
								}
							}
						}
						catch (Exception ex)
						{
							String errStr = obcRes.getTextWithArg("BS_FPERMIT_SET_PERMISSION_FAIL", localLogicalName);
							reporter.logWarning(errStr);
						}
					}
					else
					{
						String errStr = obcRes.getTextWithArg("BS_FPERMIT_SET_PERMISSION_FAIL", localLogicalName);
						if (Platform.IS_MAC) { errStr = obcRes.getTextWithArg("BS_FPERMIT_SET_RESOURCE_FAIL", localLogicalName); }
						reporter.logWarning(errStr);
					}
				}
				else if ("LIN".equals(options))
				{
					if (isLinuxPlatform)
					{
						try
						{
							// LIN records look like "GID=<g>UID=<u>SD=<mode>" with an optional
							// trailing "SC=<context>"; each number parses as decimal and an empty
							// field counts as 0.
							int j = requestPermission.indexOf("GID=") + "GID=".length();
							int k = requestPermission.indexOf("UID=") + "UID=".length();
							int l = requestPermission.indexOf("SD=") + "SD=".length();
							if (j >= 0 && k >= 0 && l >= 0)
							{

								String gidStr = requestPermission.substring(j, requestPermission.indexOf("UID="));
								int gid = 0;
								if (gidStr != null && !"".equals(gidStr))
								{
									gid = Integer.parseInt(gidStr);
								}
								String uidStr = requestPermission.substring(k, requestPermission.indexOf("SD="));
								int uid = 0;
								if (uidStr != null && !"".equals(uidStr))
								{
									uid = Integer.parseInt(uidStr);
								}

								String modeStr;
								String scStr = "";

								// The mode ends where "SC=" starts when a context is present,
								// otherwise at the end of the record.
								k = requestPermission.indexOf("SC=");

								if (k > 0)
								{
									modeStr = requestPermission.substring(l, requestPermission.indexOf("SC="));
									scStr = requestPermission.substring(k + "SC=".length());
								}
								else
								{
									modeStr = requestPermission.substring(l);
								}

								int mode = 0;

								if (modeStr != null && !"".equals(modeStr))
								{
									mode = Integer.parseInt(modeStr);
								}
								String nixSC = nixUtil.getSecurityContext(localLogicalName);

								// Owner, group and mode are written together when any one of them
								// differs from the file's current values.
								boolean modeChanged = false;
								if (gid != nixUtil.getGUID(localLogicalName)
										|| uid != nixUtil.getUID(localLogicalName)
										|| mode != nixUtil.getMode(localLogicalName))
								{
									String messageStr = obcRes.getText(obcRes.getTextWithArg("BS_GENERAL_MSG_WITH_SYMBOL", obcRes.getText("BS_FPERMIT_SET_PERMISSION")));
									reporter.logInfo(obcRes.getTextWithArgs("BS_GENERAL_MSG", messageStr, localLogicalName));
									reporter.addRecord(messageStr, localLogicalName, -1);
									nixUtil.setFileModePermission(localLogicalName, uid, gid, mode);
									modeChanged = true;
								}

								// A stored context is written only when it differs from the
								// current one; the "same permission" message is given only when
								// there is no context and no mode change.
								if (!"".equals(scStr))
								{
									if (!nixSC.equals(scStr))
									{
										nixUtil.setSecurityContext(localLogicalName, scStr);
									}
								}
								else if (!modeChanged)
								{
									String messageStr = obcRes.getTextWithArg("BS_SAME_PERMISSION_FOUND", localLogicalName);
									if (restore && showMsg)
									{
										messageStr = obcRes.getTextWithArgs("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", 
											obcRes.getText("LOCAL_DECRYPT_CMD_SKIP_MSG"), localLogicalName);
									}
									reporter.logInfo(messageStr);
									reporter.addRecord(obcRes.getText("LOCAL_DECRYPT_CMD_SKIP_MSG"), localLogicalName, -1);
								}
							}
						}
						catch (Exception ex)
						{
							String errStr = obcRes.getTextWithArg("BS_FPERMIT_SET_PERMISSION_FAIL", localLogicalName);
							reporter.logWarning(errStr);
						}
					}
					else
					{
						String errStr = obcRes.getTextWithArg("BS_FPERMIT_SET_PERMISSION_FAIL", localLogicalName);
						if (Platform.IS_MAC) { errStr = obcRes.getTextWithArg("BS_FPERMIT_SET_RESOURCE_FAIL", localLogicalName); }
						reporter.logWarning(errStr);
					}
				}
				else if ("MAC".equals(options))
				{
					if (isMacOsTenTwo)
					{
						try
						{
							// MAC records hold "VERSION=", "INFO=" and "FORK=" fields; only the
							// text between "INFO=" and "FORK=" is compared and restored.
							int j = requestPermission.indexOf("VERSION=") + "VERSION=".length();
							
							int k = requestPermission.indexOf("INFO=");

							int l = requestPermission.indexOf("FORK=");

							if (j >= 0 && k >= 0 && l >= 0)
							{
								k += "INFO=".length();

								String versionStr = requestPermission.substring(j, requestPermission.indexOf("INFO="));

								String infoStr = requestPermission.substring(k, l);

								String forkStr = "";

								String nixPermission = macUtil.getFileInfo(localLogicalName);

								// The action flag is ignored in the comparison when showMsg is
								// false; matching info logs a skip and returns.
								if (!isSameMacInfo(nixPermission, infoStr, !showMsg))
								{
									String messageStr = obcRes.getText("BS_FRESOURCE_SET_RESOURCE");
									reporter.logInfo(obcRes.getTextWithArgs("BS_GENERAL_MSG", messageStr, localLogicalName));
									reporter.addRecord(messageStr, localLogicalName, -1);
								}
								else
								{
									// same permission
									String messageStr = obcRes.getTextWithArg("BS_SAME_RESOURCE_FOUND", localLogicalName);
									if (restore && showMsg)
									{
										messageStr = obcRes.getTextWithArgs("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", 
											obcRes.getText("LOCAL_DECRYPT_CMD_SKIP_MSG"), localLogicalName);
									}
									reporter.logInfo(messageStr);
									reporter.addRecord(obcRes.getText("LOCAL_DECRYPT_CMD_SKIP_MSG"), localLogicalName, -1);
									return;
								}

								// The info is written only when it differs and is non-empty.
								if (!isSameMacInfo(nixPermission, infoStr, !showMsg) && !"".equals(infoStr))
								{
									macUtil.restoreFileInfo(localLogicalName, infoStr);
								}
							}
						}
						catch (UtilException e)
						{
							if (Platform.IS_MAC)
							{
								String errStr = e.getMessage();
								reporter.logWarning(errStr);
							}
							else
							{
								System.out.println(e.getMessage());
								String errStr = obcRes.getTextWithArg("BS_FPERMIT_SET_RESOURCE_FAIL", localLogicalName);
								reporter.logWarning(errStr);
							}
						}
						catch (Exception ex)
						{
							String errStr = obcRes.getTextWithArg("BS_FPERMIT_SET_PERMISSION_FAIL", localLogicalName);
							if (Platform.IS_MAC) { errStr = obcRes.getTextWithArg("BS_FPERMIT_SET_RESOURCE_FAIL", localLogicalName); }
							reporter.logWarning(errStr);
						}
					}
					else
					{
						String errStr = obcRes.getTextWithArg("BS_FPERMIT_SET_PERMISSION_FAIL", localLogicalName);
						if (Platform.IS_MAC) { errStr = obcRes.getTextWithArg("BS_FPERMIT_SET_RESOURCE_FAIL", localLogicalName); }
						reporter.logWarning(errStr);
					}
				}
			}
		}
	}
	
	/**
	 * @param localFileName - Local file name
	 * @param localLogicalName - Local logical name
	 * @return boolean - Return the state of the file name
	 */
	private final boolean isSameFileName(String localFileName, String localLogicalName)
	{
		// Compares only the last path components, so "a/b/x.txt" and "/r/x.txt" count as the same
		// name.
		File tmpFile = new File(localFileName);
		File tmpLocalLogicalFile = new File(localLogicalName);
		if (tmpFile.getName().equals(tmpLocalLogicalFile.getName()))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * @param filePath - File path
	 * @return boolean - true if the path is a drive root
	 */
	public final boolean isProtectedPath(String filePath)
	{
		// Only an exact match with one of the drive roots counts; subpaths of a root do not.
		String[] driveRoots = DriveUtil.getDriveRoots();
		for (int i = 0; i < driveRoots.length; i++)
		{
			if (filePath.equals(driveRoots[i]))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @param permissionStr - permission string
	 * @param sdStr - sd string
	 * @return boolean - return same security descriptor status 
	 */
	public final boolean isSameSecurityDescriptor(String permissionStr, String sdStr)
	{
		if (permissionStr.equals(sdStr))
		{
			return true;
		}
		else
		{
			try
			{
				// Unequal descriptors still count as the same when their UTF-8 lengths differ by
				// exactly the length of "AI", two bytes: lengths 120 and 122 match, 120 and 121 do
				// not.
				int sidSize = permissionStr.getBytes("UTF8").length;
				int securityDescriptorSize = sdStr.getBytes("UTF8").length;
				int sizeDifference = "AI".getBytes("UTF8").length;
				int differenceSize = Math.abs(sidSize - securityDescriptorSize);
				// descriptors differing only by the length of "AI" count as the same
				if (differenceSize != sizeDifference)
				{
					return false;
				}
			}
			catch (UnsupportedEncodingException e)
			{
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Determine if two HFS file info are same.
	 * @param sourceInfo - source information
	 * @param targetInfo - target information
	 * @return boolean - Return with same info status.
	 */
	public final boolean isSameMacInfo(String sourceInfo, String targetInfo, boolean bIgnoreActionFlg)
	{
		byte[] contentA =  null;
 		byte[] contentB =  null;
 		try
 		{
 			// Both texts are converted with ByteUtil before comparison; any conversion or
 			// comparison failure is treated as different.
 			contentA = ByteUtil.toBytes(sourceInfo);
 			contentB = ByteUtil.toBytes(targetInfo);
 			return MacUtil.isInfoEqual(contentA, contentB, bIgnoreActionFlg);
 		}
 		catch (Exception e)
 		{
 			return false;
 		}
	}

	protected String getInputDialogType()
	{
		// skipAll answers without a dialog, and a missing dialog answers skip. Otherwise button 1
		// returns the typed input, 2 skip, 3 skip-all, and any other button cancel.
		if (skipAll)
		{
		    return "EncryptingKeyRequestDialogController.SKIP_ALL_TYPE";
		}
		else if (inputDialog == null)
		{
			reporter.logInfo("No Input Dialog Show");
		    return "EncryptingKeyRequestDialogController.SKIP_TYPE";
		}

		inputDialog.showDialog();
		int buttonNo = inputDialog.getButton();
		if (1 == buttonNo)
		{
		    return inputDialog.getInput();
		}
		else if (2 == buttonNo)
		{
		    return "EncryptingKeyRequestDialogController.SKIP_TYPE";
		}
		else if (3 == buttonNo)
		{
		    return "EncryptingKeyRequestDialogController.SKIP_ALL_TYPE";
		}
		else
		{
		    return "EncryptingKeyRequestDialogController.CANCEL_TYPE";
		}
	}

	public final void setModifiedTime(File dest, long lastModifiedTime)
	{
		try
		{
			// use system util for Lastmodified time on Windows
			if (Platform.IS_WINDOWS_NON9X)
			{
				// On non-9x Windows the native helper sets the time and nothing happens if it is
				// absent; every other platform calls File.setLastModified through reflection. All
				// failures are ignored.
				if (winUtil != null)
				{
					winUtil.setLastModified(dest.getAbsolutePath(), lastModifiedTime);
				}
			}
			else
			{
				Method method;
				method = dest.getClass().getMethod("setLastModified",
						new Class[]
								{Long.TYPE});
				method.invoke(dest, new Object[]
				{new Long(lastModifiedTime)});
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * @return Returns the jobName.
	 */
	public final String getJobName()
	{
		return jobName;
	}
	
	/**
	 * @param jobName The jobName to set.
	 */
	public final void setJobName(String jobName)
	{
		this.jobName = jobName;
	}
	
	public final boolean isSkipAll()
	{
		return skipAll;
	}
	
	public final void setSkipAll(boolean skipAll)
	{
		this.skipAll = skipAll;
	}
	
	// Asks whether an existing file is overwritten; returns true to overwrite.
	protected boolean confirmOverwrite(String tLogicalName, long remoteNodeSize)
			throws CancelException, IOException
	{
		// Returns true to overwrite. A remembered 2 overwrites and a remembered 4 skips without
		// asking; otherwise the dialog is shown and its answer stored. 0 throws CancelException, 3
		// or 4 log a skip and take the size off the total, and 1, 2 or any other value overwrite.
		if (confirmDialog == null)
		{
			reporter.logInfo("No Confirm Dialog Show");
		    return false;
		}
		else 
		{
			String logicalMessage = null;
			if (overwriteChoice == 4)
			{
				logicalMessage = obcRes.getText(obcRes.getTextWithArgs("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", "ONLINE_RESTORE_CMD_SKIP_MSG", "\"" + tLogicalName + "\""));
				reporter.logWarning(logicalMessage);
				reporter.addRecord(logicalMessage, "", -1);
				totalBytes -= remoteNodeSize;
				skippedCount++;
				reporter.updateProgress(new Long(-1L));
				return false;
			}
			else if (overwriteChoice == 2)
			{
				return true;
			}
			
			confirmDialog.show(obcRes.getText("CONFIRM_DIALOG_TITLE"), obcRes.getText("CONFIRM_FOUND_DUPLICATE"), tLogicalName, obcRes.getText("CONFIRM_ASK_OVERWRITE"));

			overwriteChoice = confirmDialog.getChoice();
			if (overwriteChoice == 0)
			{
				throw new CancelException(interruptMsg);
			}

			if (overwriteChoice == 3
					|| overwriteChoice == 4)
			{
				logicalMessage = obcRes.getText(obcRes.getTextWithArgs("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", "ONLINE_RESTORE_CMD_SKIP_MSG", "\"" + tLogicalName + "\""));
				reporter.logWarning(obcRes.getTextWithArgs("BS_GENERAL_MSG", logicalMessage, tLogicalName));
				reporter.addRecord(logicalMessage, tLogicalName, -1);
				totalBytes -= remoteNodeSize;
				skippedCount++;
				reporter.updateProgress(new Long(-1L));
				return false;
			}
			else if (overwriteChoice == 1
				|| overwriteChoice == 2)
			{
				return true;
			}
		}
		return true;
	}

	public final String getDecryptStopStatus()
	{
		return decryptStopStatus;
	}
	
	public final void setDecryptStopStatus(String stopStatus)
	{
	    decryptStopStatus = stopStatus;
	}
	
	/**
	 * Detaches both listeners registered by the constructor.
	 */
	public final void unregisterListeners()
	{
		reporter.removeListener(statusListener);
		notifier.removeListener(notifierListener);
	}
	
	protected boolean confirmDeleteForSync(String tLogicalName,
										   String localNodePath) throws CancelException
	{
		if (confirmDialog == null)
		{
			reporter.logInfo("No Confirm Dialog Show");
		    return false;
		}
		else
		{
			boolean deleteFile = false;
			
			boolean checkSync = true;
			// With an empty target path, files are restored in place, so the backup set is
			// consulted: a source no longer selected uses the separate syncDeleteChoice question,
			// while a selected or unknown source asks the usual one.
			if (targetDir.getPath().equals(""))
			{
				// empty target path: decide by whether the source is still selected in the backup set
				int statusVal = getSourceStatus(localNodePath);
				if (statusVal == 0)
				{
					// backup active, decide by user
					checkSync = true;
				}
				else if (statusVal == -1)
				{
					// backup inactive, decide by program
					checkSync = false;
				}
				else
				{
					// unknown, ask user, to be safe
					checkSync = true;
				}
			}

			Object[] msgArgs = null;
			String logicalMessage = null;
			
			// Remembered 4 skips and 2 deletes; otherwise the answer is stored, with 0 cancelling,
			// 1 or 2 deleting, and 3, 4 or anything else skipping.
			if (checkSync)
			{
				if (deleteChoice == 4)
				{
					logicalMessage = obcRes.getText(obcRes.getTextWithArgs("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", obcRes.getText("DELETE_FOR_SYNC_SKIP"), "\"" + tLogicalName + "\""));
					deleteFile = false;
				}
				else if (deleteChoice == 2)
				{
					logicalMessage = obcRes.getText(obcRes.getTextWithArgs("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", obcRes.getText("DELETE_FOR_SYNC"), "\"" + tLogicalName + "\""));
					deleteFile = true;
				}
				else
				{
					confirmDialog.show(obcRes.getText("CONFIRM_DELETE_DIALOG_TITLE"),
											"",
											tLogicalName,
											obcRes.getText("CONFIRM_ASK_DELETE"));

					deleteChoice = confirmDialog.getChoice();
					if (deleteChoice == 0)
					{
						throw new CancelException(interruptMsg);
					}
					else if (deleteChoice == 3
						|| deleteChoice == 4)
					{
						logicalMessage = obcRes.getText(obcRes.getTextWithArgs("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", obcRes.getText("DELETE_FOR_SYNC_SKIP"), "\"" + tLogicalName + "\""));
						deleteFile = false;
					}
					else if (deleteChoice == 1
						|| deleteChoice == 2)
					{
						logicalMessage = obcRes.getText(obcRes.getTextWithArgs("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", obcRes.getText("DELETE_FOR_SYNC"), "\"" + tLogicalName + "\""));
						deleteFile = true;
					}
					else
					{
						logicalMessage = obcRes.getText(obcRes.getTextWithArgs("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", obcRes.getText("DELETE_FOR_SYNC_SKIP"), "\"" + tLogicalName + "\""));
						deleteFile = false;
					}
				}
			}
			else
			{
				// Same answer handling as above, but the dialog is shown in mode 2 with the "not
				// selected" message and the answer goes to syncDeleteChoice.
				if (syncDeleteChoice == 4)
				{
					logicalMessage = obcRes.getText(obcRes.getTextWithArgs("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", obcRes.getText("DELETE_FOR_SYNC_SKIP"), "\"" + tLogicalName + "\""));
					deleteFile = false;
				}
				else if (syncDeleteChoice == 2)
				{
					logicalMessage = obcRes.getText(obcRes.getTextWithArgs("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", obcRes.getText("DELETE_FOR_SYNC"), "\"" + tLogicalName + "\""));
					deleteFile = true;
				}
				else
				{
					confirmDialog.showWithMode(2, obcRes.getText("CONFIRM_DELETE_DIALOG_TITLE"),
											obcRes.getText("DELETE_FOR_SYNC_NOT_SELECTED"),
											tLogicalName,
											obcRes.getText("CONFIRM_ASK_DELETE"));

					syncDeleteChoice = confirmDialog.getChoice();
					if (syncDeleteChoice == 0)
					{
						throw new CancelException(interruptMsg);
					}
					else if (syncDeleteChoice == 3
						|| syncDeleteChoice == 4)
					{
						logicalMessage = obcRes.getText(obcRes.getTextWithArgs("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", obcRes.getText("DELETE_FOR_SYNC_SKIP"), "\"" + tLogicalName + "\""));
						deleteFile = false;
					}
					else if (syncDeleteChoice == 1
						|| syncDeleteChoice == 2)
					{
						logicalMessage = obcRes.getText(obcRes.getTextWithArgs("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", obcRes.getText("DELETE_FOR_SYNC"), "\"" + tLogicalName + "\""));
						deleteFile = true;
					}
					else
					{
						logicalMessage = obcRes.getText(obcRes.getTextWithArgs("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", obcRes.getText("DELETE_FOR_SYNC_SKIP"), "\"" + tLogicalName + "\""));
						deleteFile = false;
					}
				}
			}
			
			// Every decision is logged and added as a delete record before returning.
			reporter.logInfo(logicalMessage);
			reporter.addDeleteRecord(logicalMessage, "", -1);

			return deleteFile;
		}
	}
	
	/**
	 * @param localNodePath - path of the node
	 * @return int - 0 if the source is selected in the backup set, -1 if not, below -1 if unknown
	 */
	private int getSourceStatus(String localNodePath)
	{
		// Each failed lookup lowers the code by one: -9 with no environment, -10 with no user
		// profile, -11 with no backup set name, -12 with no matching set; 0 means selected and -1
		// not selected.
		int statusVal = -9;
		
		if (obcEnv == null)
		{
			return statusVal;
		}
		
		statusVal--;
		
		UserProfileXml userProfile = obcEnv.getUserProfile();
		if (userProfile == null)
		{
			return statusVal;
		}
		
		statusVal--;
		
		String backupSetName = jobConfig.getBackupSetName();
		if (null == backupSetName)
		{
			return statusVal;
		}

		statusVal--;
		
		BackupSetInfo backupSetInfo = userProfile.getBackupSet(backupSetName);
		if (backupSetInfo == null)
		{
			return statusVal;
		}

		if (backupSetInfo.isSourceSelected(localNodePath))
		{
			return 0;// source status = active
		}
		else 
		{
			return -1;// source status = inactive
		}
	}
	
	// static accessors for the helper classes
	static final String updateStopStatus(FileRestoreTask task, String stopStatus)
	{
		// Static accessors take the task as an argument so helper classes can read and update its
		// counters and state; each setter returns the value it stored.
		task.decryptStopStatus = stopStatus;
		return stopStatus;
	}
	
	static final EventDispatcher getDeltaState(FileRestoreTask task)
	{
		return task.deltaState;
	}
	
	static final long updatePendingBytes(FileRestoreTask task, long pendingBytes)
	{
		task.pendingBytes = pendingBytes;
		return pendingBytes;
	}
	
	static final long getTotalBytes(FileRestoreTask task)
	{
		return task.totalBytes;
	}
	
	static final long updateProcessedBytes(FileRestoreTask task, long processedBytes)
	{
		task.processedBytes = processedBytes;
		return processedBytes;
	}
	
	static final long getProcessedBytes(FileRestoreTask task)
	{
		return task.processedBytes;
	}
	
	static final long getStartTime(FileRestoreTask task)
	{
		return task.startTime;
	}
	
	static final int getRestoredCount(FileRestoreTask task)
	{
		return task.restoredCount;
	}
	
	static final int getSkippedCount(FileRestoreTask task)
	{
		return task.skippedCount;
	}
	
	/**
	 * A missing class becomes NoClassDefFoundError, so callers need no checked-exception handling.
	 */
	static final Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The unchecked cast to T lets any throwable, checked or not, leave without being
		// declared; the RuntimeException return type lets callers write "throw rethrow(t)".
		throw (T) thrown;
	}
	
	private static final boolean isWindows = System.getProperty("os.name").startsWith("Windows");
	
	/**
	 * Cache for the class loaded in restoreFile's pipe setup, filled on first use.
	 */
	static Class pipedStreamClass;
	
}
