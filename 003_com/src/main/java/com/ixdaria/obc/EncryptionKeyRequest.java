/*
 * Restores the records of a backup file-set tree by decrypting their backup files onto local disk,
 * or into an Exchange or MAPI mailbox when decryptOptions names one of those types. decryptTree
 * walks the records: folder records (enabled flag "T") recurse into sub-trees built from their
 * files, while other records go to decryptFile, restoreExchangeMail or restoreMapiMessage. Each of
 * these decrypts either a single full file or a full file plus a delta chain that is merged
 * through temporary files. Paths come from resolveLocalFile, times from setFileModifiedTime and
 * permissions from applyPermissions. Overwrite and sync-delete answers are remembered in public
 * choice fields, and counters and byte totals reach listener classes through the static accessors
 * at the end.
 */
package com.ixdaria.obc;

import com.ixdaria.encryptedio.Base64Codec;

import javax.crypto.NoSuchPaddingException;
import com.ixdaria.afc.microsoft.ExMessageNodes;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExchangeMessageBackupEvent;
import com.ixdaria.afc.microsoft.MSExchangeMessageBackupManager;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.UtilException;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.afc.util.nix.NixUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Counters, skip totals and remembered dialog choices are never reset in this class, so they
 * accumulate over every call made on one instance.
 */
public class EncryptionKeyRequest
{
	public static final ObcRes messages = BackupContext.getMessages();
	/**
	 * Message carried by every AbortException raised here when the run is interrupted or the user
	 * stops it.
	 */
	private final String interruptedMessage = messages.getMessage("USER_INTERRUPTED");
	private String stopResult = "DECRYPT_STOP_SUCCESS";
	public WindowsUtil winUtil = null;
	private NixUtil nixUtil = null;
	private MacUtil macUtil = null;
	/**
	 * True on any platform that is neither Mac, Windows nor NetWare; it gates the LIN branch of
	 * applyPermissions, as windowsSupported gates the WIN branch.
	 */
	private static boolean linuxSupported = !SystemEnvironment.IS_MAC && !SystemEnvironment.IS_WINDOWS && !SystemEnvironment.IS_NETWORK_NETWARE;
	private static final boolean windowsSupported = SystemEnvironment.IS_WINDOWS_2000_OR_LATER;
	private final String mergeMessage = messages.getMessage("MERGE_DECRYPT_FILE");
	/**
	 * Registered on progressDispatcher by the constructor and removed again by
	 * unregisterListeners.
	 */
	private DecryptJobListener listener = new DecryptJobListener(this);
	protected File destFolder;
	private String rootPath = "";
	private String label;
	/**
	 * lastTime holds the total byte count of the tree most recently passed to decryptTree, and
	 * each recursive call overwrites it; doneBytes and pendingBytes are written only through the
	 * static accessors.
	 */
	private long lastTime = 0, doneBytes = 0, pendingBytes = 0;
	private int restoredCount = 0;
	private long startTime = 0;
	private int skippedCount = 0;
	private boolean syncEnabled;
	private StatusReporter inputDialog;
	private BackupProgressListener confirmDialog;
	protected EncryptionEventDispatcher progressDispatcher;
	/**
	 * Polled before each record, each file and after each delta decrypt; once true, the current
	 * loop throws AbortException, which ends the whole walk.
	 */
	boolean aborted = false;

	/**
	 * Created fresh for each delta merge and handed to both the delta decrypt task and the stream
	 * copier; listeners read the current one through getTempHolder.
	 */
	private BackupIndex tempHolder = null;
	private EventBroadcaster eventDispatcher = new EventBroadcaster();
	private TaskEventListener eventListener = new KeyRequestListener(this);
	protected boolean skipAll = false;
	/**
	 * Last answer from the overwrite dialog, -1 before the first question; 2 (overwrite all) and 4
	 * (skip all) make later calls answer without asking.
	 */
	public int overwriteChoice = -1;
	protected boolean syncDelete = false;
	/**
	 * deleteChoice serves ordinary sync deletes and syncDeleteChoice serves entries not selected
	 * in the backup set; both start at -1 and are sticky for 2 and 4 like overwriteChoice.
	 */
	public int deleteChoice = -1;
	public int syncDeleteChoice = -1;
	public float percent = 0.0f;
	public ServerInfo3 serverInfo;
	private DecryptSetOptions decryptOptions;
	protected BackupContext backupContext;

	private long skippedBytes = 0;
	private static final boolean runningOnWindows = System.getProperty("os.name").startsWith("Windows");

	public EncryptionKeyRequest(String rootPath, File destFolder, String label, EncryptionEventDispatcher progressDispatcher, boolean syncEnabled, boolean skipAll, boolean syncDelete, ServerInfo3 sinfo, DecryptSetOptions decryptOptions, BackupContext backupContext)
	{
		this(rootPath, destFolder, label, progressDispatcher, null, null, syncEnabled, skipAll, syncDelete, sinfo, decryptOptions, backupContext);
	}

	/**
	 * The platform helpers stay null when backupContext is null. progressDispatcher must be
	 * non-null, because a listener is added to it before the constructor returns; startTime is
	 * read later through getStartTime.
	 */
	public EncryptionKeyRequest(String rootPath, File destFolder, String label, EncryptionEventDispatcher progressDispatcher, StatusReporter inputDialog, BackupProgressListener confirmDialog, boolean syncEnabled, boolean skipAll, boolean syncDelete, ServerInfo3 sinfo, DecryptSetOptions decryptOptions, BackupContext backupContext)
	{
		this.backupContext = backupContext;

		winUtil = backupContext == null ? null : backupContext.getWinUtil();
		macUtil = backupContext == null ? null : backupContext.getMacUtil();
		nixUtil = backupContext == null ? null : backupContext.getNixUtil();

		this.destFolder = destFolder;
		this.label = label;
		this.inputDialog = inputDialog;
		this.confirmDialog = confirmDialog;
		this.rootPath = rootPath;
		this.progressDispatcher = progressDispatcher;
		this.syncEnabled = syncEnabled;
		this.skipAll = skipAll;
		this.syncDelete = syncDelete;
		// Pair every instance with a later call to unregisterListeners so both listeners are taken
		// off their dispatchers.
		progressDispatcher.addListener(listener);
		eventDispatcher.addListener(eventListener);
		startTime = System.currentTimeMillis();
		this.serverInfo = sinfo;
		this.decryptOptions = decryptOptions;
	}

	/**
	 * Restores the whole tree first; when MswinSystemBackup reports a system-backup source path
	 * for it, the local counterpart of that path is then deleted. File.delete removes a directory
	 * only when it is empty and reports failure by returning false rather than throwing.
	 */
	public final void decryptAndDelete(DownloadFileSetTree fst) throws MSExMessageExpt, AbortException
	{
		decryptTree(fst, null);

		String sysFolder = MswinSystemBackup.findSystemBackupSource(fst, serverInfo.getPassword());
		if (sysFolder != null)
		{
			File source = resolveLocalFile(sysFolder);
			source.delete();
		}
	}

	/**
	 * modifiedEntry is the sync-delete listing of the parent folder, or null; each restored local
	 * path is struck out of it so the parent's cleanup pass keeps it.
	 */
	private final void decryptTree(DownloadFileSetTree fst, Collection modifiedEntry) throws MSExMessageExpt, AbortException
	{
		String setName = "";
		lastTime = fst.getTotalBytes();

		// Exchange Mail
		if ("Microsoft Exchange Mail".equals(decryptOptions.getType()))
		{
			// One manager instance serves every record in this loop.
			MSExchangeMessageBackupManager mgr = MSExchangeMessageBackupManager.getInstance(new MSExchangeMessageBackupEvent());
			for (Iterator it = fst.iterator(); it.hasNext();)
			{
				BackupSetRecord rec = (BackupSetRecord) it.next();
				setName = rec.getSetName();
				try
				{
					// Records flagged "T" act as containers: each of their files becomes the root
					// of a new DownloadFileSetTree that re-enters decryptAndDelete, so nesting
					// follows the backup folder structure; other records are single messages.
					if ("T".equals(rec.getEnabledFlag()))
					{
						ArrayList files = rec.getFiles();
						for (int i = 0; i < files.size(); i++)
						{
							if (aborted)
							{
								throw new AbortException(interruptedMessage);
							}
							BackupFile bf = (BackupFile) files.get(i);
							DownloadFileSetTree dfst = new DownloadFileSetTree(fst.getFileSet(), bf.getClientPath(), decryptOptions, destFolder.getAbsolutePath());
							decryptAndDelete(dfst);
						}
					}
					else
						restoreExchangeMail(rec, mgr);
				}
				catch (SkipException e) // Skip
				{
					// A SkipException skips only this record: its bytes and count go into the skip
					// totals, a completion event with -1 is fired and the loop moves on.
					String s_warn = messages.getMessage("RESTORE_ENCRYPT_SKIP", setName);
					progressDispatcher.fireLogWarn(s_warn);
					progressDispatcher.fireLog(s_warn, "", -1);
					skippedBytes += rec.getTotalBytes();
					skippedCount++;
					progressDispatcher.fireComplete(new Long(-1L));
				}
				catch (ObcMessageException e) // User Abort
				{
					// ObcMessageException is treated as the user cancelling; it is turned into
					// AbortException, which, like a direct AbortException, ends the whole walk.
					throw new AbortException(interruptedMessage);
				}
				catch (AbortException e) // AbortException
				{
					throw e;
				}
				catch (Exception e) // Other Exception
				{
					// Any other failure is logged against the set name and the loop continues with
					// the next record.
					progressDispatcher.fireLogError(messages.getMessage("DECRYPT_MGR_ERROR", setName, e.getMessage()));
					progressDispatcher.fireLog(messages.getMessage("DECRYPT_MGR_ERROR", setName, e.getMessage()), "", -1);
				}
			}
		}

		// MAPI
		if ("Microsoft Exchange Mail (MAPI)".equals(decryptOptions.getType()))
		{
			MAPIExMessageBackupManager mgr = MAPIExMessageBackupManager.getInstance();
			for (Iterator it = fst.iterator(); it.hasNext();)
			{
				BackupSetRecord rec = (BackupSetRecord) it.next();
				setName = rec.getSetName();
				try
				{
					if ("T".equals(rec.getEnabledFlag()))
					{
						ArrayList files = rec.getFiles();
						for (int i = 0; i < files.size(); i++)
						{
							if (aborted)
							{
								throw new AbortException(interruptedMessage);
							}
							BackupFile bf = (BackupFile) files.get(i);
							// For MAPI the logged name combines set name and subject through
							// MAPINodes.getDisplayPath.
							setName = MAPINodes.getDisplayPath(rec.getSetName(), rec.getSubject());
							if (rec.getItemType().equals("IPF.Note"))
							{
								// For "IPF.Note" items an existing folder at the file's client
								// path is logged and counted as skipped, otherwise a folder is
								// created from the set name; the file's sub-tree is restored after
								// either case.
								if (mgr.isFolderExist(bf.getClientPath()))
								{
									String s = messages.getMessage("RESTORE_SAME_DIR", setName);
									progressDispatcher.fireLogInfo(s);
									progressDispatcher.fireLog(s, "", -1);
									skippedBytes += rec.getTotalBytes();
									skippedCount++;
									progressDispatcher.fireComplete(new Long(-1L));
								}
								else
								{
									String s = messages.getMessage("RESTORE_MGR_CREATE_DIR", setName);
									progressDispatcher.fireLogInfo(s);
									progressDispatcher.fireLog(s, "", -1);
									mgr.mkdirs(rec.getSetName());
								}
							}

							DownloadFileSetTree dfst = new DownloadFileSetTree(fst.getFileSet(), bf.getClientPath(), decryptOptions, destFolder.getAbsolutePath());
							decryptAndDelete(dfst);
						}
					}
					else
						restoreMapiMessage(rec, mgr);
				}
				catch (SkipException e) // Skip
				{
					String s_warn = messages.getMessage("RESTORE_ENCRYPT_SKIP", setName);
					progressDispatcher.fireLogWarn(s_warn);
					progressDispatcher.fireLog(s_warn, "", -1);
					skippedBytes += rec.getTotalBytes();
					skippedCount++;
					progressDispatcher.fireComplete(new Long(-1L));
				}
				catch (ObcMessageException e) // User Abort
				{
					throw new AbortException(interruptedMessage);
				}
				catch (AbortException e) // AbortException
				{
					throw e;
				}
				catch (Exception e) // Other Exception
				{
					progressDispatcher.fireLogError(messages.getMessage("DECRYPT_MGR_ERROR", setName, e.getMessage()));
					progressDispatcher.fireLog(messages.getMessage("DECRYPT_MGR_ERROR", setName, e.getMessage()), "", -1);
				}
			}
		}
		else
		{
			// Local
			for (Iterator it = fst.iterator(); it.hasNext();)
			{
				BackupSetRecord rec = (BackupSetRecord) it.next();
				if (aborted)
				{
					throw new AbortException(interruptedMessage);
				}
				File lf = resolveLocalFile(rec.getSetName());

				// For records that belong to a Windows system image, log messages and the delete
				// step in decryptFile use destFolder/WindowsImageBackup instead of the resolved
				// file.
				boolean systemBackupDestination = MswinSystemBackup.isSystemBackup(serverInfo.getPassword(), lf);
				String displayedDestination = lf.getAbsolutePath();
				if (systemBackupDestination)
					displayedDestination = new File(destFolder, "WindowsImageBackup").getAbsolutePath();

				try
				{
					// A missing or empty timestamp becomes 0; any other value is parsed as a long,
					// and a non-numeric one throws NumberFormatException, which the generic catch
					// below logs for this record.
					long ts = 0L;
					String s_ts = rec.getTimestamp();
					if (s_ts == null || "".equals(s_ts))
						ts = 0;
					else
						ts = Long.parseLong(s_ts);
					// Striking this path out of the parent's pre-restore listing marks it as still
					// present in the backup, so the parent's sync-delete pass leaves it alone.
					if (modifiedEntry != null)
						modifiedEntry.remove(lf.getAbsolutePath());
					if ("T".equals(rec.getEnabledFlag()))
					{
						Collection f = null;
						// With syncDelete, the folder's current children are listed before
						// anything is restored into it; listing errors are ignored, leaving the
						// list partial or empty so fewer local entries become delete candidates.
						if (syncDelete)
						{
							f = new LinkedList();
							if (FileUtil.fileExists(lf))
							{
								try
								{
									FolderIterator iter = FolderIterator.getInstance(lf.getAbsolutePath());
									while (iter.hasNext())
									{
										String name = (String) iter.next();
										f.add(new File(lf, name).getAbsolutePath());
									}
								}
								catch (Exception e)
								{
								}
							}
						}
						// Each file of a folder record is the root of a child tree; the folder is
						// created on first need and stamped with the record's timestamp before the
						// child is restored.
						ArrayList files = rec.getFiles();
						for (int i = 0; i < files.size(); i++)
						{
							if (aborted)
							{
								throw new AbortException(interruptedMessage);
							}
							BackupFile bf = (BackupFile) files.get(i);
							if (!FileUtil.fileExists(lf))
							{
								String s = messages.getMessage("RESTORE_MGR_CREATE_DIR", lf.getAbsolutePath());
								progressDispatcher.fireLogInfo(s);
								progressDispatcher.fireLog(s, "", -1);

								FileUtil.createDirectory(lf, true);
								setFileModifiedTime(lf, ts);
							}

							DownloadFileSetTree dfst = new DownloadFileSetTree(fst.getFileSet(), bf.getClientPath(), decryptOptions, destFolder.getAbsolutePath());
							// Passing the listing f (null when syncDelete is off) lets every
							// restored child remove its own path from it.
							decryptTree(dfst, f);

							// Permissions stored on the file entry are applied once its sub-tree
							// is restored; failures are ignored so a permission problem never
							// stops the restore.
							if (bf.getFPermit() != null && !"".equals(bf.getFPermit()))
							{
								PermissionEntry e = new PermissionEntry(bf.getClientPath(), resolveLocalFile(bf.getClientPath()).getAbsolutePath(), bf.getFPermit());
								try
								{
									applyPermissions(e, false, FileUtil.isRegularFile(lf));
								}
								catch (Exception e2)
								{
									// Ignore Permission Failure
								}
							}
						}

						// Whatever is left in f existed locally but was not restored. Each entry
						// is checked on disk again: files go to deleteSyncFile, directories to
						// deleteSyncFolder, vanished paths are ignored. The relative name is the
						// set name plus the entry's base name, e.g. set "/data" and local
						// "/restore/data/old.txt" give "/data/old.txt".
						if (syncDelete)
						{
							// remove local entries left over from the listing taken before the restore
							Iterator iter = f.iterator();
							while (iter.hasNext())
							{
								String fn = (String) iter.next();
								File prefix = new File(fn);
								String s = rec.getSetName();
								if (!s.endsWith(File.separator))
									s = s + File.separator;
								String s2 = s + prefix.getName();
								if (prefix.isFile())
									deleteSyncFile(prefix, s2);
								else if (prefix.isDirectory())
									deleteSyncFolder(prefix, s2);
							}
						}

						// Folder records end here and never reach the file handling or the
						// system-image cleanup below.
						continue;
					}
					else
					{
						// Values above this bound are 17-digit yyyyMMddHHmmssSSS strings and are
						// parsed as dates, with 0 when parsing fails; smaller values are kept as
						// the millisecond count passed to setFileModifiedTime.
						if (ts > 19700000000000000L)
						{
							Date d = DateUtil.parseDate(s_ts, "yyyyMMddHHmmssSSS");
							ts = d != null ? d.getTime() : 0L;
						}

						// An existing local file is compared with the record; a missing one is
						// simply decrypted.
						if (FileUtil.fileExists(lf))
						{
							String s_permission = rec.getPermissionInfo();
							if ("T".equals(rec.getEnabledFlag()))
							{
							}
							else if (ts == FileUtil.lastModified(lf))
							{
								// Equal modification times mean an unchanged file, which is
								// skipped unless the record carries permission info and sync is
								// enabled; in that case control falls through to re-apply
								// permissions only.
								if (s_permission == null || "".equals(s_permission) || (!syncEnabled))
								{
									String s = null;
									s = messages.getMessage("LOCAL_DECRYPT_CMD_SAME_FILE_MSG", lf.getAbsolutePath());
									progressDispatcher.fireLogInfo(s);
									progressDispatcher.fireLog(s, "", -1);
									skippedBytes += rec.getTotalBytes();
									skippedCount++;
									progressDispatcher.fireComplete(new Long(-1L));
									continue;
								}
							}
							else if (FileUtil.isRegularFile(lf))
							{
								// timestamps differ: ask before overwriting
								if (confirmOverwrite(lf.getAbsolutePath(), rec.getTotalBytes()))
									decryptFile(rec, lf, ts, displayedDestination);
								// A regular file whose time differs is re-decrypted only when
								// confirmOverwrite agrees; either way the record ends here.
								continue;
							}

							// otherwise only restore the permission info
							PermissionEntry e = new PermissionEntry(rec.getSetName(), resolveLocalFile(rec.getSetName()).getAbsolutePath(), s_permission);
							// Reached for existing directories and for unchanged files whose
							// permissions are to be synced; justSet is true so a matching
							// permission logs the file-skip message.
							applyPermissions(e, true, FileUtil.isRegularFile(lf));
						}
						else
						{
							// decrypt a new file
							decryptFile(rec, lf, ts, displayedDestination);
						}

						// For system-image records the parent folder is removed afterwards;
						// File.delete leaves a non-empty directory in place.
						if (MswinSystemBackup.isSystemBackup(serverInfo.getPassword(), lf))
							lf.getParentFile().delete();
					}
				}
				catch (SkipException e) // Skip
				{
					String s_warn = messages.getMessage("RESTORE_ENCRYPT_SKIP", displayedDestination);
					progressDispatcher.fireLogWarn(s_warn);
					progressDispatcher.fireLog(s_warn, "", -1);
					skippedBytes += rec.getTotalBytes();
					skippedCount++;
					progressDispatcher.fireComplete(new Long(-1L));
				}
				catch (ObcMessageException e) // User Abort
				{
					throw new AbortException(interruptedMessage);
				}
				catch (AbortException e) // AbortException
				{
					throw e;
				}
				catch (Exception e) // Other Exception
				{
					progressDispatcher.fireLogError(messages.getMessage("DECRYPT_MGR_ERROR", displayedDestination, e.getMessage()));
					progressDispatcher.fireLog(messages.getMessage("DECRYPT_MGR_ERROR", displayedDestination, e.getMessage()), "", -1);
				}
			}
		}
	}

	/**
	 * Deletes one leftover local file once confirmDeleteForSync agrees. An IOException from the
	 * delete is logged and swallowed, while an AbortException from the dialog propagates and ends
	 * the restore.
	 */
	private final void deleteSyncFile(File f, String setName) throws AbortException
	{
		if (!syncDelete)
			return;
		try
		{
			if (confirmDeleteForSync(f.getAbsolutePath(), setName))
			{
				FileUtil.deleteFile(f);
			}
		}
		catch (IOException e)
		{
			progressDispatcher.fireLogInfo("fail to delete (for sync) " + e.getMessage());
			progressDispatcher.fireLogMessage( "fail to delete (for sync)", e.getMessage(), -1);
		}
	}

	/**
	 * Depth-first: children are offered for deletion before the folder itself, so the folder is
	 * empty at its own delete only if every child was confirmed; setName stays the top-level
	 * relative name for every nested entry.
	 */
	private final void deleteSyncFolder(File f, String setName) throws AbortException
	{
		if (!syncDelete)
			return;
		FolderIterator iter = FolderIterator.getInstance(f.getAbsolutePath());
		while (iter.hasNext())
		{
			String name = (String) iter.next();
			File file = new File(f, name);
			if (FileUtil.isRegularFile(file))
			{
				deleteSyncFile(file, setName);
			}
			else if (FileUtil.isDirectory(file))
			{
				deleteSyncFolder(file, setName);
			}
		}
		deleteSyncFile(f, setName);
	}

	/**
	 * Restores one file record: validates the delta chain, separates deltas from the full file,
	 * decrypts directly or through temp files and a merge, then trims Mac forks, sets the time,
	 * counts the restore, fires progress and applies permissions. Every throwable, checked
	 * AbortException and SkipException included, leaves through rethrowUnchecked with its real
	 * type, so decryptTree's catch blocks still match it.
	 */
	public final void decryptFile(BackupSetRecord rec, File lf, long ts, String displayedDestination)
	{
		try
		{
			// Bare-metal image files are redirected by BareMetalPaths.moveOutOfFolder before
			// decryption, so every later step, timestamps and permissions included, uses the moved
			// path.
			if (serverInfo != null && BareMetalPaths.isBareMetalImage(serverInfo.getPassword(), lf))
				lf = BareMetalPaths.moveOutOfFolder(lf);

			ArrayList deltas = new ArrayList();
			BackupFile first = null;
			ArrayList files = rec.getFiles();
			progressDispatcher.fireSetCurrentFileSize(new Long(rec.getTotalBytes()));
			// A broken chain is logged and the file is left untouched; neither the restored nor
			// the skipped counters change.
			if (!isDeltaChainValid(files))
			{
				progressDispatcher.fireLogError(messages.getMessage("DELTA_CORRUPT"));
				progressDispatcher.fireLog(messages.getMessage("DELTA_CORRUPT"), displayedDestination, -1);
				return;
			}
			// Files of type four or five are deltas and keep their order; any other file becomes
			// the full base, and with several such files the last one wins.
			for (int i = 0; i < files.size(); i++)
			{
				if (aborted)
				{
					throw new AbortException(interruptedMessage);
				}
				BackupFile bf = (BackupFile) files.get(i);
				if (bf.isTypeFourOrFive())
					deltas.add(bf);
				else
					first = bf;
			}
			boolean je = false;
			String s = messages.getMessage("DECRYPT_MGR_DECRYPTING", displayedDestination);
			progressDispatcher.fireLogInfo(s);
			progressDispatcher.fireLog(s, "", -1);
			File dest = lf.getParentFile();
			RandomAccessStore braf = null;
			// The target's parent folder holds both the decrypted output and the temporary files.
			if (deltas.size() == 0)
			{
				boolean systemBackupDestination = MswinSystemBackup.isSystemBackup(serverInfo.getPassword(), lf);
				// Decrypt Single File
				FileDecryptTask decryptor = new FileDecryptTask(first, dest, lf, progressDispatcher, this, systemBackupDestination, displayedDestination);
				decryptor.decryptFile();
			}
			else
			{
				// Delta path: the full file is decrypted into _decryptFull.tmp and the deltas into
				// _decryptDelta.tmp beside the target, with a fresh BackupIndex shared with the
				// merge step.
				tempHolder = new BackupIndex();
				File intermediate = new File(dest, "_decryptFull.tmp");
				File temp2 = new File(dest, "_decryptDelta.tmp");

				try
				{
					// Decrypt Deltas and Full
					DeltaDecryptTask decryptTask = new DeltaDecryptTask(deltas, first, dest, temp2, intermediate, progressDispatcher, this, tempHolder, displayedDestination);
					decryptTask.decryptDeltas();
					if (aborted)
					{
						throw new AbortException(interruptedMessage);
					}
					progressDispatcher.fireLogInfo(mergeMessage);
					progressDispatcher.fireLog(mergeMessage, displayedDestination, -1);
					// Read-only store over the delta temp file; its last argument is 32*1024*1024
					// = 33,554,432 bytes, and the merge reads the deltas through it.
					braf = new RandomAccessStore(temp2, "r", 15, 32*1024*1024);

					// Merge Delta and Full
					DeltaStreamCopier dsc = new DeltaStreamCopier(intermediate, braf, tempHolder);
					// Ordinary files: any existing target is deleted and the merged result is
					// written directly to it; system images take the else branch instead.
					boolean inred = MswinSystemBackup.isSystemBackup(serverInfo.getPassword(), lf);
					if(!inred) {
						if(lf.exists()) lf.delete();
						dsc.writeToFile(lf);
						try
						{
							Thread.currentThread();
							// Waits two seconds after writing; an interrupt or other exception
							// during the wait is ignored.
							Thread.sleep(2000);
						}
						catch (Exception e)
						{
						}
						
						try {
							braf.close();
						} catch(IOException e) {}
					}else {
						// system image: stream the merged tar straight into the untar task
						PipedInputStream pipeIn = null;
						
						// Pipe buffer size of 4096 bytes, passed both to the pipe and to
						// UntarOnTheFly.
						final int buffer = 4096;
						
						Object tmp[] = {new Integer(buffer)};
						
						try {
						// PipedInputStream(int) is reached by reflection through the class cached
						// in cachedPipedClass; any reflective failure falls back to the
						// no-argument constructor with the default pipe buffer.
						pipeIn = (PipedInputStream)
							(cachedPipedClass == null ? (cachedPipedClass = loadClass("java.io.PipedInputStream")) : cachedPipedClass)
							.getConstructor(new Class[] {int.class}).newInstance(tmp);
						}
						catch(NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) { pipeIn = new PipedInputStream(); }
						// Connecting the output end ties the writer thread to the untar thread, so
						// the merged stream goes straight to extraction without a merged file on
						// disk.
						PipedOutputStream pipeOut = new PipedOutputStream(pipeIn);
						// No root folder means no place to extract into; the exception is rethrown
						// to decryptTree, which logs it for this record.
						File rootFolder = MswinSystemBackup.getRootBackupFolder(lf);
						if(rootFolder == null) {
							throw new Exception(messages.getMessage("BS_MSWIN_SYSTEM_CANNOT_DETERMINE_UNTAR_DESTINATION") + "\n" + displayedDestination);
						}
						
						UntarOnTheFly tartask = new UntarOnTheFly(pipeIn, buffer, rootFolder, "_restore.tmp", null, progressDispatcher);
						Thread tarrestore = tartask.newThread();
						Thread tarwrite = new Thread(new OutputWriterTask(dsc, pipeOut));
						// For system records displayedDestination is
						// destFolder/WindowsImageBackup, so an existing image tree there is
						// removed before extraction.
						if(FileUtil.fileExists(new File(displayedDestination))) { 
							FileUtil.deleteTree(displayedDestination);
						}
						// Both threads start before either is joined, because a pipe needs its
						// reader and writer running at once; joining both means merge and
						// extraction have finished before the result is checked.
						tarrestore.start();
						tarwrite.start();
						
						tarrestore.join();
						tarwrite.join();
						
						try
						{
							Thread.currentThread();
							Thread.sleep(2000);
						}
						catch (Exception e)
						{
						}
						
						try {
							braf.close();
						} catch(IOException e) {}
						
						// Errors raised inside the untar thread are kept in its TaskResult and
						// rethrown here on the calling thread.
						TaskResult res = tartask.getResult();
						if(res.error != null) {
							throw res.error;
						}
					}
				}
				finally
				{
					// Runs on success and failure: the delta store is closed again with any
					// IOException ignored, and both temp files are deleted.
					if (braf != null)
						try { braf.close(); } catch (IOException e) {}
					intermediate.delete();
					temp2.delete();
				}
			}
			String[] ev = new String[2];
			ev[0] = displayedDestination;
			ev[1] = Long.toString(rec.getTotalBytes());
			// Mac fork records: without debug the file is cut to the recorded fork size when it is
			// longer; with debug the fork is set through macUtil and an IOException is only
			// logged.
			if ("MAC_FORK_FILE".equals(rec.getItemType()))
			{
				long resSize = rec.getForkSize();
				if (!BackupContext.debugEnabled)
				{
					if (lf.length() > resSize)
					{
						// truncate to the recorded fork size
						RandomAccessFile raf = new RandomAccessFile(lf, "rw");
						raf.setLength(resSize);
						raf.close();
					}
				}
				else
				{
					try
					{
						macUtil.setFork(lf.getAbsolutePath(), resSize);
					}
					catch (IOException e)
					{
						progressDispatcher.fireLogError(e.getMessage());
					}
				}
			}
			// ev carries the displayed path and the total byte count as a string to the progress
			// listeners.
			setFileModifiedTime(lf, ts);
			restoredCount++;
			progressDispatcher.fireComplete(new Long(-1L));
			progressDispatcher.fireProgress(ev);

			// Permission failures are ignored here so a decrypted file still counts as restored.
			if (rec.getPermissionInfo() != null && !"".equals(rec.getPermissionInfo()) && (!je))
			{
				PermissionEntry e = new PermissionEntry(rec.getSetName(), resolveLocalFile(rec.getSetName()).getAbsolutePath(), rec.getPermissionInfo());
				try
				{
					applyPermissions(e, false, FileUtil.isRegularFile(lf));
				}
				catch (Exception e2)
				{
					// Ignore Permission Failure
				}
			}
		}
		catch (Throwable t)
		{
			// The return type lets this read as a throw, so the compiler sees the method end here.
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Maps a backup path to a local file under destFolder, relative to rootPath.
	 */
	private final File resolveLocalFile(String path)
	{
		// A local copy, so separator rewriting never changes the field.
		String rootPath = this.rootPath;

		// Separators are rewritten to the platform's own in both path and root, backslashes on
		// Windows and forward slashes elsewhere, so the prefix test below compares like with like.
		if (File.separator.equals("\\") && path.indexOf("/") != -1)
		{
			path = StringUtil.replace(path, "/", "\\");
			rootPath = StringUtil.replace(rootPath, "/", "\\");
		}
		if (File.separator.equals("/") && path.indexOf("\\") != -1)
		{
			path = StringUtil.replace(path, "\\", "/");
			rootPath = StringUtil.replace(rootPath, "\\", "/");
		}

		// An empty destFolder path means restore in place: the backup path itself is returned,
		// without the inside-folder check.
		if ("".equals(destFolder.getPath()))
		{
			return new File(path);
		}
		else if ("".equals(rootPath) && (!"".equals(destFolder.getPath())))
		{
			// Without a root path the whole backup path goes under destFolder with colons changed
			// to underscores and one leading separator removed, e.g. "C:\data\a.txt" becomes
			// destFolder\C_\data\a.txt.
			String newPath = StringUtil.replace(path, ":", "_");
			if (newPath.startsWith("/") || newPath.startsWith("\\"))
				newPath = newPath.substring(1);
			return requireInsideDestFolder(new File(destFolder, newPath));
		}

		else if (!path.startsWith(rootPath) || (path.length() > rootPath.length() && !rootPath.endsWith("/") && !rootPath.endsWith("\\") && path.charAt(rootPath.length()) != '/' && path.charAt(rootPath.length()) != '\\'))
		{
			// Paths outside the root get the same treatment; a prefix counts only at a separator
			// boundary, so root "/home/ab" with path "/home/abc/x" is outside and gives
			// destFolder/home/abc/x.
			String newPath = StringUtil.replace(path, ":", "_");
			if (newPath.startsWith("/") || newPath.startsWith("\\"))
				newPath = newPath.substring(1);
			return requireInsideDestFolder(new File(destFolder, newPath));
		}
		else if (path.equals(rootPath))
		{
			// The root itself maps to its base name, e.g. root "/home/a" gives destFolder/a.
			return requireInsideDestFolder(new File(destFolder, FileUtil.baseName(rootPath)));
		}
		else
		{
			// Below the root the prefix and one separator are stripped, e.g. root "/home/a" with
			// path "/home/a/b/c.txt" gives destFolder/b/c.txt.
			String fixedFilePath = path.substring(rootPath.length());
			if (fixedFilePath.startsWith("/") || fixedFilePath.startsWith("\\"))
				fixedFilePath = fixedFilePath.substring(1);
			return requireInsideDestFolder(new File(destFolder, fixedFilePath));
		}
	}

	/**
	 * Both paths are made absolute and normalized so ".." segments are resolved; a result such as
	 * destFolder/../x lies outside and throws IllegalArgumentException, which the record loops
	 * log. normalize works on the path text and does not follow symbolic links.
	 */
	private final File requireInsideDestFolder(File f)
	{
		Path base = destFolder.toPath().toAbsolutePath().normalize();
		Path target = f.toPath().toAbsolutePath().normalize();
		if (!target.startsWith(base))
			throw new IllegalArgumentException("Path outside destination folder: " + f.getPath());
		return f;
	}

	/**
	 * Each file after the first must name, as its backup job, the fb job of the file before it,
	 * and at most one file may have the backup job "Current" in any case. With files A(fb J1),
	 * B(job J1, fb J2), C(job J2) the chain holds; if C named J3 it fails. An empty list is valid.
	 */
	final boolean isDeltaChainValid(ArrayList files)
	{
		boolean token = true;
		String chainToken = "";
		int currentJobCount = 0;
		for (int i = 0; i < files.size(); i++)
		{
			BackupFile bf = (BackupFile) files.get(i);
			if (i != 0 && !(chainToken.equals(bf.getBackupJob())))
			{
				token = false;
				break;
			}

			chainToken = bf.getFbJob();
			if (("Current").toLowerCase().equals(bf.getBackupJob().toLowerCase()))
			{
				if (currentJobCount != 0)
				{
					token = false;
					System.out.println("no current job");
					break;
				}
				currentJobCount++;
			}
		}
		return token;
	}

	/**
	 * Restores one Exchange message: compares it with the node already in the store, decrypts the
	 * backup file or delta chain into the resolved local file, then hands that file to the manager
	 * to put back into the mailbox.
	 */
	public final void restoreExchangeMail(BackupSetRecord rec, MSExchangeMessageBackupManager mgr) throws NoSuchPaddingException, MSExMessageExpt, UtilException.NotInGZIPFormatException, ErrorDetail, AbortException, DeltaException, IOException, InvalidKeyException, NoSuchAlgorithmException
	{
		if (aborted)
		{
			throw new AbortException(interruptedMessage);
		}
		// An empty file list restores nothing and counts nothing.
		if (rec.getFiles().isEmpty())
			return;
		ArrayList deltas = new ArrayList();
		BackupFile print = null;
		String setName = rec.getSetName();
		File lf = resolveLocalFile(setName);
		String displayedDestination = lf.getAbsolutePath();
		File topLevelFileLocal = topLevelFile(setName);
		long ts = 0L;
		String s_ts = rec.getTimestamp();
		// No empty check here: an empty or non-numeric timestamp throws NumberFormatException,
		// which decryptTree logs as an error for this record.
		ts = Long.parseLong(s_ts);
		if (ts > 19700000000000000L)
		{
			Date d = DateUtil.parseDate(s_ts, "yyyyMMddHHmmssSSS");
			ts = d != null ? d.getTime() : 0L;
		}
		try
		{
			// An existing node at this set name decides between skipping, reporting not found and
			// asking to overwrite.
			ExMessageNodes.Node node = mgr.getSingleNode(rec.getSetName());
			if (node != null)
			{
				ExMessageNodes.ExMessageMailNode excNode = (ExMessageNodes.ExMessageMailNode) node;
				String exMessageId = excNode.getId();
				String exFrom = excNode.getFrom();
				String exTo = excNode.getTo();
				String exSubject = excNode.getSubject();
				String receivedDate = excNode.getReceivedDate();
				String exSendDate = excNode.getSentDate();

				// same mail already in the mailbox: skip
				if (exMessageId.equals(rec.getMessageId()) && exFrom.equals(rec.getFrom()) && exTo.equals(rec.getTo()) && exSubject.equals(rec.getSubject()) && receivedDate.equals(rec.getReceivedDate()) && exSendDate.equals(rec.getSentDate()))
				{
					String s = null;

					s = messages.getMessage("MAIL_SAME_MAIL_MSG", displayedDestination);
					progressDispatcher.fireLogInfo(s);
					progressDispatcher.fireLog(s, "", -1);
					skippedBytes += rec.getTotalBytes();
					skippedCount++;
					progressDispatcher.fireComplete(new Long(-1L));
					return;
				}
				else if ("".equals(exMessageId))
				{
					// An existing node with an empty id is logged as not found and counted as
					// skipped.
					String s = null;
					s = messages.getMessage("BS_MSEXCHANGE_NOT_FOUND");
					progressDispatcher.fireLogInfo(s);
					progressDispatcher.fireLog(s, "", -1);
					skippedBytes += rec.getTotalBytes();
					skippedCount++;
					progressDispatcher.fireComplete(new Long(-1L));
					return;
				}
				else
				{
					// Otherwise a different message sits at this set name and the overwrite dialog
					// decides; declining returns without restoring.
					if (!confirmOverwrite(rec.getSetName(), rec.getTotalBytes()))
					{
						return;
					}
				}

			}
		}
		catch (Exception e)
		{

		}
		// Failures while looking up or comparing the node, including a null field or a node of
		// another type, are swallowed above and the message is restored as if none existed.
		final String decryptingMessage = messages.getMessage("DECRYPT_MGR_DECRYPTING", displayedDestination);
		progressDispatcher.fireLogInfo(decryptingMessage);
		progressDispatcher.fireLog(decryptingMessage, "", -1);
		ArrayList files = rec.getFiles();
		if (!isDeltaChainValid(files))
		{
			progressDispatcher.fireLogError(messages.getMessage("DELTA_CORRUPT"));
			progressDispatcher.fireLog(messages.getMessage("DELTA_CORRUPT"), displayedDestination, -1);
			return;
		}
		for (int i = 0; i < files.size(); i++)
		{
			if (aborted)
			{
				throw new AbortException(interruptedMessage);
			}

			BackupFile bf = (BackupFile) files.get(i);
			if (bf.isTypeFourOrFive())
				deltas.add(bf);
			else
				print = bf;
		}

		// A chain made only of deltas has no base to merge onto and is reported as corrupt.
		if (print == null)
		{
			// no full file in the chain
			progressDispatcher.fireLogError(messages.getMessage("DELTA_CORRUPT"));
			progressDispatcher.fireLog(messages.getMessage("DELTA_CORRUPT"), displayedDestination, -1);
			return;
		}
		progressDispatcher.fireSetCurrentFileSize(new Long(rec.getTotalBytes()));
		File dest = lf.getParentFile();
		File intermediate = new File(dest, "_decryptFull.tmp");
		// The single-file path sets the timestamp itself; the delta path does it after the merge.
		if (deltas.size() == 0)
		{
			// Decrypt Single File
			FileDecryptTask decryptor = new FileDecryptTask(print, dest, lf, progressDispatcher, this, displayedDestination);
			decryptor.decryptFile();
			setFileModifiedTime(lf, ts);
		}
		else
		{
			tempHolder = new BackupIndex();
			File temp2 = new File(dest, "_decryptDelta.tmp");
			try
			{
				// Decrypt Deltas and Full
				DeltaDecryptTask decryptTask = new DeltaDecryptTask(deltas, print, dest, temp2, intermediate, progressDispatcher, this, tempHolder, displayedDestination);
				decryptTask.decryptDeltas();
				if (aborted)
				{
					throw new AbortException(interruptedMessage);
				}
				progressDispatcher.fireLogInfo(mergeMessage);
				progressDispatcher.fireLog(mergeMessage, "", -1);
				// Merge Delta and Full
				DeltaStreamCopier dsc = new DeltaStreamCopier(intermediate, temp2, tempHolder);
				dsc.writeToFile(lf);

				// Set file timestamp
				setFileModifiedTime(lf, ts);
			}
			finally
			{
				intermediate.delete();
				temp2.delete();
			}
		}
		String[] ev = new String[2];
		ev[0] = displayedDestination;
		ev[1] = Long.toString(rec.getTotalBytes());
		progressDispatcher.fireProgress(ev);

		if (rec.getMessageId() != null || !"".equals(rec.getMessageId()))
		{
			// The decrypted file at lf is put back for this set name; the folder from topLevelFile
			// that held it under destFolder is removed afterwards.
			mgr.restoreMSExchangeMessage(rec.getSetName(), lf.getAbsolutePath());

			// remove the extracted top-level folder
			if (topLevelFileLocal.exists())
			{
				FileUtil.removeFile(topLevelFileLocal);
			}
			restoredCount++;
			progressDispatcher.fireComplete(new Long(-1L));
		}
	}

	/**
	 * Restores one MAPI message: decrypts it into a temporary .msg file in destFolder, restores
	 * that file into the message's parent folder through the manager and always deletes the
	 * temporary file.
	 */
	public final void restoreMapiMessage(BackupSetRecord rec, MAPIExMessageBackupManager mgr) throws NoSuchPaddingException, MSExMessageExpt, UtilException.NotInGZIPFormatException, ErrorDetail, AbortException, DeltaException, IOException, InterruptedException, InvalidKeyException, NoSuchAlgorithmException
	{
		if (aborted)
		{
			throw new AbortException(interruptedMessage);
		}
		// Container records are walked by decryptTree and never restored here.
		if ("T".equals(rec.getEnabledFlag()))
			return;
		progressDispatcher.fireSetCurrentFileSize(new Long(rec.getTotalBytes()));
		ArrayList deltas = new ArrayList();
		BackupFile print = null;

		ArrayList files = rec.getFiles();
		String setName = rec.getSetName();
		// The parent of the set name is the MAPI folder that receives the message.
		String setNameWithoutMessage = new File(setName).getParent();
		// Temporary file named from the current millisecond clock plus ".msg", inside destFolder;
		// the finally block below deletes it.
		String tmpFileName = Long.toString(System.currentTimeMillis()) + ".msg";
		File lf = new File(destFolder, tmpFileName);
		String displayedDestination = MAPINodes.getDisplayPath(rec.getSetName(), rec.getSubject(), false);
		String displayedDestination_rest = MAPINodes.getDisplayPath(rec.getSetName(), rec.getSubject());
		try
		{
			// A message with the same id in the target folder is skipped; errors from this lookup
			// are swallowed and the restore goes on.
			boolean sameMail = mgr.isMessageExist(setNameWithoutMessage, rec.getMessageId());
			if (sameMail)
			{
				String s = messages.getMessage("MAIL_SAME_MAIL_MSG", displayedDestination);
				String s_rest = messages.getMessage("MAIL_SAME_MAIL_MSG", displayedDestination_rest);
				progressDispatcher.fireLogInfo(s_rest);
				progressDispatcher.fireLog(s, "", -1);
				
				skippedBytes += rec.getTotalBytes();
				skippedCount++;
				progressDispatcher.fireComplete(new Long(-1L));
				return;
			}
		}
		catch (Exception e)
		{

		}
		progressDispatcher.fireLogInfo(messages.getMessage("DECRYPT_MGR_DECRYPTING", displayedDestination_rest));
		progressDispatcher.fireLog(messages.getMessage("DECRYPT_MGR_DECRYPTING", displayedDestination), "", -1);

		// An invalid chain is logged only as an error, without a progress log line, and nothing is
		// restored.
		if (!isDeltaChainValid(files))
		{
			progressDispatcher.fireLogError(messages.getMessage("DELTA_CORRUPT"));
			return;
		}

		for (int i = 0; i < files.size(); i++)
		{
			if (aborted)
			{
				throw new AbortException(interruptedMessage);
			}
			BackupFile bf = (BackupFile) files.get(i);
			if (bf.isTypeFourOrFive())
				deltas.add(bf);
			else
				print = bf;
		}
		try
		{

			File dest = destFolder;
			File intermediate = new File(dest, "_decryptFull.tmp");
			if (deltas.size() == 0)
			{
				// Decrypt Single File
				FileDecryptTask decryptor = new FileDecryptTask(print, dest, lf, progressDispatcher, this, displayedDestination);

				decryptor.decryptFile();
			}
			else
			{
				tempHolder = new BackupIndex();
				File temp2 = new File(dest, "_decryptDelta.tmp");
				try
				{
					// Decrypt Deltas and Full
					DeltaDecryptTask decryptTask = new DeltaDecryptTask(deltas, print, dest, temp2, intermediate, progressDispatcher, this, tempHolder, displayedDestination);
					decryptTask.decryptDeltas();
					if (aborted)
					{
						throw new AbortException(interruptedMessage);
					}
					progressDispatcher.fireLogInfo(mergeMessage);
					progressDispatcher.fireLog(mergeMessage, "", -1);
					// Merge Delta and Full
					DeltaStreamCopier dsc = new DeltaStreamCopier(intermediate, temp2, tempHolder);
					dsc.writeToFile(lf);
				}
				finally
				{
					intermediate.delete();
					temp2.delete();
				}
			}

			String[] ev = new String[2];
			ev[0] = displayedDestination_rest;
			ev[1] = Long.toString(rec.getTotalBytes());
			progressDispatcher.fireProgress(ev);

			if (rec.getMessageId() != null || "".equals(rec.getMessageId()))
			{
				// On MSExMessageExpt the session is refreshed and the restore tried once more; a
				// second failure propagates to decryptTree.
				try
				{
					mgr.restoreMessage(setNameWithoutMessage, lf.getAbsolutePath());
				}
				catch (MSExMessageExpt e2)
				{
					// refresh the session
					IdMapping.debug("LocalDecryCmd", "Restart MAPI Session");
					mgr.refreshSession();

					// retry 1 time
					mgr.restoreMessage(setNameWithoutMessage, lf.getAbsolutePath());

					restoredCount++;
					progressDispatcher.fireComplete(new Long(-1L));
				}
			}
		}
		finally
		{
			// remove the temporary .msg file
			if (lf.exists())
			{
				FileUtil.deleteFile(lf);
			}

		}
	}

	/**
	 * Maps a set name to its first "/"-separated segment under destFolder, e.g. "Mailbox/Inbox/1"
	 * gives destFolder/Mailbox; a name without "/" maps whole. Backslashes are not treated as
	 * separators here.
	 */
	private final File topLevelFile(String setName)
	{
		File top = null;
		if (setName.indexOf("/") != -1)
		{
			top = new File(destFolder, setName.substring(0, setName.indexOf("/")));
		}
		else
		{
			top = new File(destFolder, setName);
		}
		return requireInsideDestFolder(top);
	}

	/**
	 * Applies stored permission info to a restored local path when its base name matches the
	 * entry; justSet and isRegular only change which skip message is logged when nothing needs
	 * changing.
	 */
	private final void applyPermissions(PermissionEntry pe, boolean justSet, boolean isRegular)
	{
		// Runs only on Mac or with sync enabled; otherwise it does nothing and logs nothing.
		if (!(SystemEnvironment.IS_MAC || syncEnabled))
			return;
		String permissionFile = pe.getEntryName();
		String entryFile = pe.getLocalPath();
		String _attr = pe.getPermissionInfo();
		// A missing local file is logged as an error and nothing is applied.
		if (!FileUtil.fileExists(new File(entryFile)))
		{
			String s = messages.getMessage("BS_FILE_DOES_NOT_EXIST", entryFile);
			progressDispatcher.fireLogError(s);
			return;
		}
		// do nothing if entry is just a simple key
		if (_attr != null && _attr.length() >= "OS=".length() + 3)
		{
			// The three characters after "OS=" choose the branch: WIN, LIN or MAC; any other value
			// does nothing, and strings shorter than six characters are ignored.
			int index = _attr.indexOf("OS=") + "OS=".length();
			if (_attr.length() < index + 3)
			{
				return;
			}
			String os = _attr.substring(index, index + 3);
			if (!(FileUtil.fileExists(new File(entryFile))))
			{
				String s = messages.getMessage("BS_FILE_DOES_NOT_EXIST", entryFile);
				progressDispatcher.fireLogError(s);
				return;
			}
			// Permissions are applied only when the entry name and local path share the same base
			// name.
			if (isSameFileName(permissionFile, entryFile))
			{
				// Same filename -> Next step
				if ("WIN".equals(os))
				{
					if (windowsSupported)
					{
						try
						{
							// Get Permission info and set
							int bitStart = _attr.indexOf("ATTR=") + "ATTR=".length();
							int descriptorStart = _attr.indexOf("SD=");
							if (bitStart < 0 || descriptorStart < 0)
								return;
							// Windows format: the text between ATTR= and SD= is a decimal
							// attribute value, the rest after SD= is the descriptor, e.g.
							// "...ATTR=32SD=abc" gives 32 and "abc"; an empty attribute text
							// counts as 0.
							String bitString = _attr.substring(bitStart, descriptorStart);
							String descriptorString = _attr.substring(descriptorStart + "SD=".length());
							int attr = 0;
							if (bitString != null && !"".equals(bitString))
								attr = Integer.parseInt(bitString);

							String entrySD = winUtil.getWinSecurityDescriptor(entryFile, eventDispatcher);

							int entryAttr = winUtil.getFileAttr(entryFile);
							// Nothing changes when the current descriptor matches (see
							// isSecurityDescriptorMatch) and the attributes are equal, or when the
							// stored descriptor is empty and the stored attribute is 0.
							if ((isSecurityDescriptorMatch(entrySD, descriptorString) && entryAttr == attr) || ("".equals(descriptorString) && 0 == attr))
							{
								String s = messages.getMessage("BS_SAME_PERMISSION_FOUND", entryFile);
								if (justSet && isRegular)
								{
									s = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("LOCAL_DECRYPT_CMD_SKIP_MSG"), entryFile);
								}
								progressDispatcher.fireLogInfo(s);
								progressDispatcher.fireLog(messages.getMessage("LOCAL_DECRYPT_CMD_SKIP_MSG"), entryFile, -1);
								return;
							}
							else
							{
								String s = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage("BS_FPERMIT_SET_PERMISSION")));

								progressDispatcher.fireLogInfo(messages.getMessage("BS_GENERAL_MSG", s, entryFile));
								progressDispatcher.fireLog(s, entryFile, -1);
								// Logical drive roots receive only the descriptor; every other
								// path gets attributes and descriptor together.
								if (isSpecialPath(entryFile))
								{
									winUtil.setSecurityDescriptor(entryFile, descriptorString);
								}
								else
								{
									winUtil.setFileAttrWithSecurityDescriptor(entryFile, descriptorString, attr);
								}
							}
						}
						catch (Exception e)
						{
							// Any failure, a malformed number included, becomes a warning and the
							// restore goes on.
							String s = messages.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", entryFile);
							progressDispatcher.fireLogWarn(s);
						}
					}
					else
					{
						// Without Windows 2000 or later the stored Windows permissions cannot be
						// applied; a warning is logged, with resource wording on Mac.
						String s = messages.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", entryFile);
						if (SystemEnvironment.IS_MAC)
							s = messages.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", entryFile);
						progressDispatcher.fireLogWarn(s);
					}
				}
				else if ("LIN".equals(os))
				{
					if (linuxSupported)
					{
						try
						{
							// Get Permission info and set
							int gidStart = _attr.indexOf("GID=") + "GID=".length();
							int uidStart = _attr.indexOf("UID=") + "UID=".length();
							int modeStart = _attr.indexOf("SD=") + "SD=".length();
							if (gidStart < 0 || uidStart < 0 || modeStart < 0)
								return;
							// Linux format GID=..UID=..SD=.. with an optional SC=.., e.g.
							// "GID=100UID=1000SD=420SC=ctx" gives gid 100, uid 1000, mode 420 and
							// context "ctx"; every number is parsed as decimal.
							String gidString = _attr.substring(gidStart, _attr.indexOf("UID="));
							int gid = 0;
							if (gidString != null && !"".equals(gidString))
								gid = Integer.parseInt(gidString);
							String uidString = _attr.substring(uidStart, _attr.indexOf("SD="));
							int uid = 0;
							if (uidString != null && !"".equals(uidString))
								uid = Integer.parseInt(uidString);
							int modeIndex = _attr.indexOf("SC=");
							String modeString = "";
							String securityString = "";
							if (modeIndex > 0)
							{
								modeString = _attr.substring(modeStart, _attr.indexOf("SC="));
								securityString = _attr.substring(modeIndex + "SC=".length());
							}
							else
								modeString = _attr.substring(modeStart);
							int mode = 0;
							if (modeString != null && !"".equals(modeString))
								mode = Integer.parseInt(modeString);
							String secOrig = nixUtil.getSecurityContext(entryFile);

							// Owner, group and mode are written together, and only when at least
							// one differs from the file's current value.
							if (gid != nixUtil.getGUID(entryFile) || uid != nixUtil.getUID(entryFile) || mode != nixUtil.getMode(entryFile))
							{
								String s = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage("BS_FPERMIT_SET_PERMISSION")));

								progressDispatcher.fireLogInfo(messages.getMessage("BS_GENERAL_MSG", s, entryFile));
								progressDispatcher.fireLog(s, entryFile, -1);

								nixUtil.setFileModePermission(entryFile, uid, gid, mode);
							}

							// A context is applied only when present and different; the
							// same-permission message is logged whenever no SC= part exists,
							// whether or not the mode was just changed.
							if (!"".equals(securityString))
							{
								if (!secOrig.equals(securityString))
									nixUtil.setSecurityContext(entryFile, securityString);
							}
							else
							{
								String s = messages.getMessage("BS_SAME_PERMISSION_FOUND", entryFile);
								if (justSet && isRegular)
								{
									s = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("LOCAL_DECRYPT_CMD_SKIP_MSG"), entryFile);
								}
								progressDispatcher.fireLogInfo(s);
								progressDispatcher.fireLog(messages.getMessage("LOCAL_DECRYPT_CMD_SKIP_MSG"), entryFile, -1);
							}
						}
						catch (Exception e)
						{
							String s = messages.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", entryFile);
							progressDispatcher.fireLogWarn(s);
						}
					}
					else
					{
						String s = messages.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", entryFile);
						if (SystemEnvironment.IS_MAC)
							s = messages.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", entryFile);
						progressDispatcher.fireLogWarn(s);
					}
				}
				else if ("MAC".equals(os))
				{
					// Mac info is restored only when BackupContext.debugEnabled is set; otherwise
					// a warning is logged.
					if (BackupContext.debugEnabled)
					{
						try
						{
							// Mac format VERSION=..INFO=..FORK=; the text between INFO= and FORK=
							// is what gets compared and restored.
							int versionStart = _attr.indexOf("VERSION=") + "VERSION=".length();
							int infoStart = _attr.indexOf("INFO=");
							int rsrcStart = _attr.indexOf("FORK=");
							if (versionStart < 0 || infoStart < 0 || rsrcStart < 0)
								return;
							String versionString = _attr.substring(versionStart, _attr.indexOf("INFO="));

							String infoString = _attr.substring(infoStart + "INFO=".length(), rsrcStart);

							String originalInfo = macUtil.getFileInfo(entryFile);
							// The local flag is true for non-regular files such as directories.
							if (isMacInfoEqual(originalInfo, infoString, !isRegular))
							{
								String s = messages.getMessage("BS_SAME_RESOURCE_FOUND", entryFile);
								if (justSet && isRegular)
								{
									s = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("LOCAL_DECRYPT_CMD_SKIP_MSG"), entryFile);
								}
								progressDispatcher.fireLogInfo(s);
								progressDispatcher.fireLog(messages.getMessage("LOCAL_DECRYPT_CMD_SKIP_MSG"), entryFile, -1);
								return;
							}
							else
							{
								String s = messages.getMessage("BS_FRESOURCE_SET_RESOURCE");

								progressDispatcher.fireLogInfo(messages.getMessage("BS_GENERAL_MSG", s, entryFile));
								progressDispatcher.fireLog(s, entryFile, -1);

								// if same, do not restore
								if (!isMacInfoEqual(originalInfo, infoString, !isRegular) && !"".equals(infoString))
								{
									macUtil.restoreFileInfo(entryFile, infoString);
								}
							}
						}
						catch (UtilException e2)
						{
							if (SystemEnvironment.IS_MAC)
							{
								String s = e2.getMessage();
								progressDispatcher.fireLogWarn(s);
							}
							else
							{
								System.out.println(e2.getMessage());
								String s = messages.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", entryFile);
								progressDispatcher.fireLogWarn(s);
							}
						}
						catch (Exception e)
						{
							String s = messages.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", entryFile);
							if (SystemEnvironment.IS_MAC)
								s = messages.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", entryFile);
							progressDispatcher.fireLogWarn(s);
						}
					}
					else
					{
						String s = messages.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", entryFile);
						if (SystemEnvironment.IS_MAC)
							s = messages.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", entryFile);
						progressDispatcher.fireLogWarn(s);
					}
				}
			}
		}
	}

	/**
	 * Compares only final name components, so "/a/b/x.txt" and "/r/x.txt" match.
	 */
	private final boolean isSameFileName(String filename, String entryName)
	{
		File fileFrFile = new File(filename);
		File fileFrEntry = new File(entryName);
		if (fileFrFile.getName().equals(fileFrEntry.getName()))
		{
			return true;
		}
		return false;
	}

	/**
	 * True only for an exact string match with one of the logical drive names from DriveUtil.
	 */
	public final boolean isSpecialPath(String entryName)
	{
		String[] root = DriveUtil.getLogicalDrives();
		for (int i = 0; i < root.length; i++)
		{
			if (entryName.equals(root[i]))
				return true;
		}
		return false;
	}

	/**
	 * Matches equal strings, or strings whose UTF-8 byte lengths differ by exactly two, the byte
	 * length of "AI"; 120 and 122 bytes match, 120 and 121 do not, and contents are not compared
	 * in that case. A null e1 throws NullPointerException, which applyPermissions catches.
	 */
	public final boolean isSecurityDescriptorMatch(String e1, String e2)
	{

		if (e1.equals(e2))
			return true;
		else
		{
			try
			{
				int entrySize = e1.getBytes("UTF8").length;
				int descriptorSize = e2.getBytes("UTF8").length;
				int space = "AI".getBytes("UTF8").length;
				if (Math.abs(entrySize - descriptorSize) == space)
					return true;

			}
			catch (UnsupportedEncodingException e)
			{

			}
			return false;
		}

	}

	/**
	 * Both values are Base64-decoded and compared by MacUtil.isInfoEqual; any decode or compare
	 * failure gives false, so applyPermissions restores the info.
	 */
	public final boolean isMacInfoEqual(String s1, String s2, boolean local)
	{
		try
		{
			byte[] b1 = Base64Codec.decode(s1);
			byte[] b2 = Base64Codec.decode(s2);
			return MacUtil.isInfoEqual(b1, b2, local);
		}
		catch (Exception ue)
		{
			return false;
		}
	}

	/**
	 * Returns the entered key, or one of the skip, skip-all or cancel type strings; skipAll wins
	 * over the dialog, and without a dialog every request is skipped.
	 */
	protected String promptKeyAction()
	{
		if (skipAll)
		{
			return "EncryptingKeyRequestDialogController.SKIP_ALL_TYPE";
		}
		else if (inputDialog == null)
		{
			progressDispatcher.fireLogInfo("No Input Dialog Show");
			return "EncryptingKeyRequestDialogController.SKIP_TYPE";
		}
		else
		{
			inputDialog.clear();
			// 1: key entered, 2: skip, 3: skip all, otherwise cancel
			int type = inputDialog.getCount();
			if (type == 1)
			{
				return inputDialog.getDescription();
			}
			else if (type == 2)
			{
				return "EncryptingKeyRequestDialogController.SKIP_TYPE";
			}
			else if (type == 3)
			{
				return "EncryptingKeyRequestDialogController.SKIP_ALL_TYPE";
			}
			else
			{
				return "EncryptingKeyRequestDialogController.CANCEL_TYPE";
			}
		}
	}

	/**
	 * Sets a file's modification time in milliseconds; 0 comes from records without a timestamp.
	 * Every failure is ignored.
	 */
	public final void setFileModifiedTime(File file, long time)
	{
		try
		{
			// On Windows NT or later only winUtil is used, so nothing happens when it is null;
			// elsewhere File.setLastModified is called by reflection.
			if (SystemEnvironment.IS_WINDOWS_NT_OR_LATER)
			{
				if (winUtil != null)
					winUtil.setLastModified(file.getAbsolutePath(), time);
			}
			else
			{
				Method modifiedTimeMethod = file.getClass().getMethod("setLastModified", new Class[] { long.class });
				modifiedTimeMethod.invoke(file, new Object[] { new Long(time) });
			}
		}
		catch (Exception e)
		{
			// ignore
		}
	}

	public final String getLabel()
	{
		return label;
	}

	public final void setLabel(String label)
	{
		this.label = label;
	}

	public final boolean getSkipAll()
	{
		return skipAll;
	}

	public final void setSkipAll(boolean skipAll)
	{
		this.skipAll = skipAll;
	}

	// dialog choices: 0 stop, 1 overwrite, 2 overwrite all, 3 skip, 4 skip all
	protected boolean confirmOverwrite(String path, long totalBytes) throws AbortException, IOException
	{
		// Returns true to overwrite. Without a dialog the answer is false and the file is not
		// added to the skip totals.
		if (confirmDialog == null)
		{
			progressDispatcher.fireLogInfo("No Confirm Dialog Show");
			return false;
		}
		else
		{
			// Remembered answers: 4 skips and counts the skip, 2 overwrites, both without asking.
			if (overwriteChoice == 4)
			{
				String errorMessage = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("ONLINE_RESTORE_CMD_SKIP_MSG"), "\"" + path + "\""));
				progressDispatcher.fireLogWarn(errorMessage);
				progressDispatcher.fireLog(errorMessage, "", -1);
				skippedBytes += totalBytes;
				skippedCount++;
				progressDispatcher.fireComplete(new Long(-1L));
				return false;
			}
			else if (overwriteChoice == 2)
			{
				return true;
			}
			else
			{
				confirmDialog.logEvent(messages.getMessage("CONFIRM_DIALOG_TITLE"), messages.getMessage("CONFIRM_FOUND_DUPLICATE"), path, messages.getMessage("CONFIRM_ASK_OVERWRITE"));
				// The dialog answer is stored, so choosing 2 or 4 once settles every later call; 0
				// aborts the restore.
				overwriteChoice = confirmDialog.getRetryCount();
				if (overwriteChoice == 0)
				{
					throw new AbortException(interruptedMessage);
				}
				else if (overwriteChoice == 3 || overwriteChoice == 4)
				{
					String errorMessage = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("ONLINE_RESTORE_CMD_SKIP_MSG"), "\"" + path + "\""));
					progressDispatcher.fireLogWarn(messages.getMessage("BS_GENERAL_MSG", errorMessage, path));
					progressDispatcher.fireLog(errorMessage, path, -1);
					skippedBytes += totalBytes;
					skippedCount++;
					progressDispatcher.fireComplete(new Long(-1L));
					return false;
				}
				else if (overwriteChoice == 1 || overwriteChoice == 2)
				{
					return true;
				}
				// Answers outside 0 to 4 are treated as overwrite.
				return true;
			}
		}
	}

	public final String getStopResult()
	{
		return stopResult;
	}

	public final void setStopResult(String stopResult)
	{
		this.stopResult = stopResult;
	}

	/**
	 * Undoes the registrations made by the constructor.
	 */
	public final void unregisterListeners()
	{
		progressDispatcher.removeListener(listener);
		eventDispatcher.removeListener(eventListener);
	}

	/**
	 * Asks whether a leftover local entry may be deleted; relative is its path inside the backup
	 * set, used only when restoring to the original location.
	 */
	protected boolean confirmDeleteForSync(String path, String relative) throws AbortException
	{
		if (confirmDialog == null)
		{
			progressDispatcher.fireLogInfo("No Confirm Dialog Show");
			return false;
		}
		String errorMessage = null;
		boolean result = false;
		boolean d;
		int checkDestinationFolder = 0;
		// Restoring into a destination folder always uses the ordinary delete prompt; restoring in
		// place first looks the entry up in the backup set.
		if (!destFolder.getPath().equals(""))
		{
			d = true;
		}
		else
		{
			// Code 0 (in the set) and the negative error codes use the ordinary prompt; only -1
			// (not in the set) uses the separate not-selected prompt.
			checkDestinationFolder = getDeleteCheckCode(relative);
			if (checkDestinationFolder == 0)
			{
				d = true;
			}
			else if (checkDestinationFolder == -1)
			{
				d = false;
			}
			else
				d = true;
		}

		if (d)
		{
			if (deleteChoice == 4)
			{
				errorMessage = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("DELETE_FOR_SYNC_SKIP"), "\"" + path + "\""));
				result = false;
			}
			else if (deleteChoice == 2)
			{
				errorMessage = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("DELETE_FOR_SYNC"), "\"" + path + "\""));
				result = true;
			}
			else
			{
				confirmDialog.logEvent(messages.getMessage("CONFIRM_DELETE_DIALOG_TITLE"), "", path, messages.getMessage("CONFIRM_ASK_DELETE"));
				deleteChoice = confirmDialog.getRetryCount();
				if (deleteChoice == 0)
				{
					throw new AbortException(interruptedMessage);
				}
				else if (deleteChoice == 3 || deleteChoice == 4)
				{
					errorMessage = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("DELETE_FOR_SYNC_SKIP"), "\"" + path + "\""));
					result = false;
				}
				else if (deleteChoice == 1 || deleteChoice == 2)
				{
					errorMessage = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("DELETE_FOR_SYNC"), "\"" + path + "\""));
					result = true;
				}
				else
				{
					errorMessage = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("DELETE_FOR_SYNC_SKIP"), "\"" + path + "\""));
					result = false;
				}
			}
		}
		else
		{
			// A separate remembered choice, so an "all" answer for not-selected entries does not
			// carry over to ordinary ones, or the reverse.
			if (syncDeleteChoice == 4)
			{
				errorMessage = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("DELETE_FOR_SYNC_SKIP"), "\"" + path + "\""));
				result = false;
			}
			else if (syncDeleteChoice == 2)
			{
				errorMessage = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("DELETE_FOR_SYNC"), "\"" + path + "\""));
				result = true;
			}
			else
			{
				// The detailed prompt adds the not-selected notice to the question.
				confirmDialog.logDetailedEvent(2, messages.getMessage("CONFIRM_DELETE_DIALOG_TITLE"), messages.getMessage("DELETE_FOR_SYNC_NOT_SELECTED"), path, messages.getMessage("CONFIRM_ASK_DELETE"));
				syncDeleteChoice = confirmDialog.getRetryCount();
				if (syncDeleteChoice == 0)
				{
					throw new AbortException(interruptedMessage);
				}
				else if (syncDeleteChoice == 3 || syncDeleteChoice == 4)
				{
					errorMessage = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("DELETE_FOR_SYNC_SKIP"), "\"" + path + "\""));
					result = false;
				}
				else if (syncDeleteChoice == 1 || syncDeleteChoice == 2)
				{
					errorMessage = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("DELETE_FOR_SYNC"), "\"" + path + "\""));
					result = true;
				}
				else
				{
					errorMessage = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("DELETE_FOR_SYNC_SKIP"), "\"" + path + "\""));
					result = false;
				}
			}
		}
		// Every decision is logged, remembered ones included.
		progressDispatcher.fireLogInfo(errorMessage);
		progressDispatcher.fireLogMessage(errorMessage, "", -1);
		return result;
	}

	/**
	 * Returns 0 when the backup set contains the name, -1 when it does not, and -6 to -9 when the
	 * set, user name, profile or context is missing.
	 */
	private int getDeleteCheckCode(String setName)
	{
		if (backupContext == null)
		{
			return -9;
		}
		UserProfile prof = backupContext.getUserProfile();

		if (prof == null)
		{
			return -8;
		}
		// The backup set is looked up by the user name from serverInfo.
		String name = serverInfo.getUserName();
		if (name == null)
		{
			return -7;
		}
		BackupSet bs = prof.getBackupSet(name);
		if (bs == null)
		{
			return -6;
		}
		else if (bs.containsFile(setName))
		{
			return 0;
		}
		return -1;
	}

	public final void setDestFolder(File writeTo)
	{
		destFolder = writeTo;
	}

	public final File getDestFolder()
	{
		return destFolder;
	}

	public final void setRootPath(String rootPath)
	{
		this.rootPath = rootPath;
	}

	// accessors used by the listener classes

	static final String assignStopResult(EncryptionKeyRequest x0, String s1)
	{
		// The assign accessors return the value they store, so callers can use them inside
		// expressions.
		return x0.stopResult = s1;
	}

	static final BackupIndex getTempHolder(EncryptionKeyRequest x0)
	{
		return x0.tempHolder;
	}

	static final long assignPendingBytes(EncryptionKeyRequest x0, long l1)
	{
		return x0.pendingBytes = l1;
	}

	static final long getLastTime(EncryptionKeyRequest x0)
	{
		return x0.lastTime;
	}

	static final long assignDoneBytes(EncryptionKeyRequest x0, long l1)
	{
		return x0.doneBytes = l1;
	}

	static final long getDoneBytes(EncryptionKeyRequest x0)
	{
		return x0.doneBytes;
	}

	static final long getSkippedBytes(EncryptionKeyRequest x0)
	{
		return x0.skippedBytes;
	}

	static final long getStartTime(EncryptionKeyRequest x0)
	{
		return x0.startTime;
	}

	static final int getRestoredCount(EncryptionKeyRequest x0)
	{
		return x0.restoredCount;
	}

	static final int getSkippedCount(EncryptionKeyRequest x0)
	{
		return x0.skippedCount;
	}
	
	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, so callers need no checked handling.
	 */
	static final Class loadClass(String className)
	{
		Class c = null;
		
		try
		{
			c = Class.forName(className);
		} 
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
		return c;
	}
	
	/**
	 * Filled on the first system-image merge and reused after that.
	 */
	static Class cachedPipedClass;

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// The cast is erased at run time, so the original throwable is thrown unchanged while
		// callers, with T inferred as RuntimeException, need no throws clause.
		throw (T) thrown;
	}
}
