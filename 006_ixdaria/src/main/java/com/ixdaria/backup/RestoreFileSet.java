/*
 * Restores one backed-up entry to a local path, either creating a link, creating directories, or
 * rebuilding a file from a full copy plus any delta entries. restore() either hands sync-eligible
 * entries straight to a queued PostRestoreFileTask, or first records the files already under the
 * target in the pre-restore store and then dispatches by entry type. File restores compare the
 * existing target's time and size, apply or ask about the task's overwrite mode, and validate the
 * delta chain. They then run a RestoreDeltaTask for the full copy and, when deltas exist, a
 * DeltaFileRestorer and a queued MergeDeltaTask, before queuing the post-restore task. Most state
 * is shared with the owning RestoreTask through its listener, messages, executor, overwrite mode
 * and interrupt flag, and temporary files are named from CRC32 hashes and placed beside the
 * target.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.ani.util.FileEntry;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.TextUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.encryptedio.LinkRestoreInfo;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.CRC32;

/**
 * <b>Restore by file set
 * Method:</b>
 * <p> restore() - Restore a backup file set<br>
 *
 */
public class RestoreFileSet implements RestoreSetConstants
{
	/**
	 * Owning task context; every progress message, flag, executor submission and the shared
	 * overwrite mode are read or written through it.
	 */
	protected RestoreTask restoreTask;

	protected BackupInfo backupInfo;

	/**
	 * Target path; restoreDelta may replace it with an alternate file when the original is in use,
	 * so getFilePath and openOutputStream see the replacement afterwards.
	 */
	protected File restoreFile;

	/**
	 * Set only by openOutputStream when no delta entries were collected, so the full copy is
	 * written beside the target instead of over it.
	 */
	private File tempFile;

	protected String setName;

	/**
	 * History of delta files for one backup path; restoreDelta discards it, deleting its files,
	 * when it belongs to a different path.
	 */
	protected DeltaList deltaList;

	/**
	 * Delta and incremental entries collected by restoreDelta; its size decides whether
	 * openOutputStream writes to the temp file or to the target.
	 */
	private ArrayList deltaFiles = new ArrayList();

	/**
	 * Optional store keyed by normalized path; restoreByType removes the key of each entry it
	 * restores.
	 */
	private TempStore registry;
	
	/**
	 * Optional store filled by preRestore with every file found under the target before restoring,
	 * then passed on to the post-restore task.
	 */
	private TempStore preRestoreRegistry;
	
	/**
	 * Link target override set through setLinkTarget, used by restoreLink only when the task
	 * restores to temp.
	 */
	private String linkTarget = null;

	/**
	 * Construct a RestoreFileSet with specified task, BackupInfo, and target restore file
	 *
	 * @param task RestoreTask
	 * @param backupInfo BackupInfo of the file
	 * @param restoreFile Target restore file
	 * @param sSetName The Backup Set name
	 */
	public RestoreFileSet(RestoreTask task, BackupInfo backupInfo, File restoreFile, String sSetName)
	{
		// Delegates with both stores null, so preRestore does nothing and restoreByType skips the
		// store update.
		this(task, backupInfo, restoreFile, sSetName, null, null);
	}

	/**
	 * Construct a RestoreFileSet with specified task, BackupInfo, target restore file,
	 * and the storekey-value store
	 *
	 * @param task RestoreTask
	 * @param backupInfo BackupInfo of the file
	 * @param restoreFile Target restore file
	 * @param setName The Backup Set name
	 * @param registry The store-key value store object
	 * @param preRestoreRegistry The store filled with the files found before the restore
	 */
	public RestoreFileSet(RestoreTask task, BackupInfo backupInfo, File restoreFile, String setName,
						  TempStore registry, TempStore preRestoreRegistry)
	{
		this.restoreTask = task;
		this.backupInfo = backupInfo;
		this.restoreFile = restoreFile;
		this.setName = setName;
		this.registry = registry;
		this.preRestoreRegistry = preRestoreRegistry;

		// init is an empty hook for subclasses and runs after every field is assigned; the
		// constructor also resets the shared task's stop status, so each new file set marks the
		// task as stopped successfully.
		this.init();
		this.setStopSuccessStatus();
	}

	/**
	 * Parse the record date of backup info into <code>Date</code>.
	 *
	 * @param backupInfo BackupInfo
	 * @return Date The parsed date
	 */
	public static Date parseRecordDate(BackupInfo backupInfo)
	{
		// Record dates arrive either as epoch milliseconds or as a 17-digit yyyyMMddHHmmssSSS
		// number; anything above the threshold is treated as the formatted form, while a 13-digit
		// millisecond value such as 1700000000000 falls far below it and becomes new Date(lDate).
		String sDate = String.valueOf(backupInfo.getRecordDate());
		long lDate = Long.parseLong(sDate);
		if(lDate > 19700000000000000L)
		{
			// Stored as a yyyyMMddHHmmssSSS timestamp
			Date date = DateFormatter.parse(sDate, "yyyyMMddHHmmssSSS");
			return date;
		}
		else
		{
			// Stored as milliseconds
			return new Date(lDate);
		}
	}

	/**
	 * Applies the same two-format rule to the modification time FileOps reports for the file, so
	 * it can be compared with parseRecordDate results in milliseconds.
	 */
	public static Date parseFileDate(File file)
	{
		String sDate = String.valueOf(FileOps.getModifiedTime(file));
		long lDate = Long.parseLong(sDate);
		if(lDate > 19700000000000000L)
		{
			// Stored as a yyyyMMddHHmmssSSS timestamp
			Date date = DateFormatter.parse(sDate, "yyyyMMddHHmmssSSS");
			return date;
		}
		else
		{
			// Stored as milliseconds
			return new Date(lDate);
		}
	}

	/**
	 * Get the temporary file object used while restoring this file.
	 *
	 * @return File
	 */
	public File getTempFile()
	{
		// Builds a deterministic temp name in the target's directory: the CRC32 of the file name's
		// bytes in the default charset, in unpadded hex, as _restore_<hex>.tmp, so the same target
		// name always maps to the same temp file.
		File parentFile = restoreFile.getParentFile();

		String fileName = restoreFile.getName();
		CRC32 crc32 = new CRC32();
		crc32.update(fileName.getBytes());
		String sCrc = Long.toHexString(crc32.getValue());
		fileName = new StringBuffer().append("_restore_").append(sCrc).append(".tmp").toString();

		return new File(parentFile, fileName);
	}

	/**
	 * Maps a backed-up path to a local file: an empty restore-to path keeps the original location,
	 * otherwise the path is placed under the restore directory through resolveInside.
	 */
	public static File resolveRestorePath(String sRestoreFileName,
										  String sSelectFromDir,
										  File fRestoreToDir)
	{
		// The selection prefix starts empty, so the branch taken below depends only on whether a
		// restore directory is given.
		String sRestoreSelected = "";

		AppLog.debug("Restoring  sSelectFromDir", sRestoreSelected);
		// On a backslash-separator system, forward slashes in the stored name are converted so
		// File can split it into directories.
		if (File.separator.equals("\\") && (sRestoreFileName.indexOf("/") != -1))
		{
			sRestoreFileName = TextUtil.replace(sRestoreFileName, "/", "\\");
			sRestoreSelected = TextUtil.replace(sRestoreSelected, "/", "\\");
			AppLog.debug("SystemInfo.IS_WINDOWS && (sRestoreFileName.indexOf(/) != -1)" , "");
			AppLog.debug("Restoring  sRestoreFileName", sRestoreFileName);
			AppLog.debug("Restoring  sRestoreSelected", sRestoreSelected);
		}

		// Windows path restored on a non-Windows system
		if (File.separator.equals("/") && (sRestoreFileName.indexOf("\\") != -1))
		{
			// For example, C:\data\a.txt restored on a slash-separator system becomes
			// C:/data/a.txt here before any drive handling.
			sRestoreFileName = TextUtil.replace(sRestoreFileName, "\\", "/");
			sRestoreSelected = TextUtil.replace(sRestoreSelected, "\\", "/");
			AppLog.debug("!SystemInfo.IS_WINDOWS && sRestoreFileName.indexOf(\\) != -1", "");
			AppLog.debug("Restoring  sRestoreFileName", sRestoreFileName);
			AppLog.debug("Restoring  sRestoreSelected", sRestoreSelected);
		}

		// Restore to Original location
		if (("".equals(fRestoreToDir.getPath())))
		{
			AppLog.debug("\"\".equals(sRestoreSelected) && \"\".equals(fRestoreToDir.getPath()", "");
			return new File(sRestoreFileName);
		}
		// Selected files
		else if ("".equals(sRestoreSelected) && !("".equals(fRestoreToDir.getPath())))
		{
			// Colons are replaced so a drive prefix becomes an ordinary directory name; continuing
			// the example with restore directory /r, C:/data/a.txt becomes C_/data/a.txt and
			// resolves to /r/C_/data/a.txt.
			String sRelativePath = TextUtil.replace(sRestoreFileName, ":", "_");

			// A leading separator is dropped, because File(parent, child) would otherwise treat an
			// absolute-looking child differently across platforms.
			if (sRelativePath.startsWith("/") || sRelativePath.startsWith("\\"))
			{
				sRelativePath = sRelativePath.substring(1);
			}

			AppLog.debug("\"\".equals(sRestoreSelected) && !\"\".equals(fRestoreToDir.getPath()", "");
			AppLog.debug("Restoring  sRestoreFileName", sRelativePath);
			AppLog.debug("Restoring  sRestoreSelected", sRestoreSelected);

			return resolveInside(fRestoreToDir, sRelativePath);
		}
		// Partial restore
		else if (!sRestoreFileName.startsWith(sRestoreSelected))
		{
			String sRelativePath = TextUtil.replace(sRestoreFileName, ":", "_");

			if (sRelativePath.startsWith("/") || sRelativePath.startsWith("\\"))
			{
				sRelativePath = sRelativePath.substring(1);
			}

			AppLog.debug("!sRestoreFileName.startsWith(sRestoreSelected)", "");
			AppLog.debug("Restoring  sRestoreFileName", sRelativePath);
			AppLog.debug("Restoring  sRestoreSelected", sRestoreSelected);

			return resolveInside(fRestoreToDir, sRelativePath);
		}
		// For directory
		else if (sRestoreFileName.equals(sRestoreSelected))
		{
			AppLog.debug("sRestoreFileName.equals(sRestoreSelected)", "");
			AppLog.debug("Restoring  sRestoreFileName", sRestoreFileName);
			AppLog.debug("Restoring  sRestoreSelected", sRestoreSelected);

			return resolveInside(fRestoreToDir, FileOps.normalizePath(sRestoreSelected));
		}
		// Fully restore to differet location
		else
		{
			// Strips the selected prefix so only the part below the selection is recreated under
			// the restore directory.
			String sRelativePath = sRestoreFileName.substring(sRestoreSelected.length());
			if (sRelativePath.startsWith("/") || sRelativePath.startsWith("\\"))
			{
				sRelativePath = sRelativePath.substring(1);
			}

			AppLog.debug("sRelativePath.startsWith(/) || sRelativePath.startsWith(\\)", "");
			AppLog.debug("Restoring  sRestoreFileName", sRestoreFileName);
			AppLog.debug("Restoring  sRestoreSelected", sRestoreSelected);

			return resolveInside(fRestoreToDir, sRelativePath);
		}
	}

	/**
	 * Resolves the relative path under the base and rejects it if normalization leaves the base;
	 * for example, ../x under /r normalizes to /x and throws IllegalArgumentException instead of
	 * returning a file outside /r.
	 */
	private static File resolveInside(File fBaseDir, String sRelativePath)
	{
		File fTarget = new File(fBaseDir, sRelativePath);
		Path basePath = fBaseDir.getAbsoluteFile().toPath().normalize();
		Path targetPath = fTarget.getAbsoluteFile().toPath().normalize();
		if (!targetPath.startsWith(basePath))
		{
			throw new IllegalArgumentException("Restore path is outside the restore directory: " + sRelativePath);
		}
		return fTarget;
	}

	/**
	 * Restore the file set.
	 *
	 * @throws BackupSetException2
	 */
	public void restore()
		throws BackupSetException2
	{
		// Sync-eligible entries go straight to the queued post-restore task, which receives the
		// pre-restore store that is still unfilled on this path; all other entries scan the target
		// first, then restore by type.
		if (backupInfo.isSyncable())
		{
			if (PostRestoreFileTask.isEligibleForSync(this.restoreTask, this.backupInfo))
			{
				this.postRestore();
			}
			else
			{
				this.preRestore();
				this.restoreByType();
			}
		}
		else
		{
			this.preRestore();
			this.restoreByType();
		}
	}

	/**
	 * Factory for per-entry restore tasks that binds this file set and the shared restore task to
	 * each one.
	 */
	public RestoreFileTask newRestoreTask(BackupFile entry, File deltaFile, File targetFile, String sHandler,
										  boolean applyFromAuditTrail2dot6Old, boolean applyFromAuditTrail2dot6New)
	{
		return new RestoreFileTask(restoreTask, entry, this, deltaFile, targetFile, sHandler, applyFromAuditTrail2dot6Old, applyFromAuditTrail2dot6New);
	}

	protected void init()
	{

	}

	/**
	 * Records the files currently under the restore target in the pre-restore registry.
	 */
	@SneakyThrows
	protected void preRestore()
	{
		// Without a pre-restore store there is nothing to record, so the directory walk is skipped
		// entirely.
		if (this.preRestoreRegistry == null)
		{
			return;
		}

		FolderIterator iter = null;

		try
		{
			// Walks every path under the target, stores each normalized path with an empty value,
			// and always closes the iterator in finally, even when a put fails.
			iter = FolderIterator.open(this.restoreFile.getAbsolutePath(), this.restoreTask.host.isApplet());

			while (iter.hasNext())
			{
				String sFileName = (String)iter.next();
				sFileName = FileOps.normalizePath(sFileName);
				StoreKey key = new StoreKey(sFileName);
				StoreValue value = new StoreValue("");
				preRestoreRegistry.put(key, value);
			}
		}
		catch (Throwable e)
		{
			// Any failure, including errors, is wrapped in an IOException carrying the original
			// cause; SneakyThrows lets it escape this undeclared method.
			String errMsg = new StringBuffer().append("[RestoreFileSet.preRestore] Unexpected error. ").append(e.getMessage()).toString();
			IOException ioe = new IOException(errMsg);
			ioe.initCause(e);
			throw ioe;
		}
		finally
		{
			if (iter != null)
			{
				iter.close();
			}
		}
	}

	/**
	 * Queues a PostRestoreFileTask for this file.
	 */
	@SneakyThrows
	protected void postRestore()
	{
		// Queues rather than runs the post-restore task, so it completes on the task executor
		// after this method returns; the permission flag passed is the inverse of
		// restorePermission.
		try
		{
			// Create the task
			PostRestoreFileTask task = new PostRestoreFileTask(
				this.restoreTask,
				this,
				this.backupInfo,
				this.setName,
				this.restoreFile,
				! this.restoreTask.restorePermission,
				this.preRestoreRegistry);
			// Queue the task
			restoreTask.executor.submit(task, new StringBuffer().append("[PostRestoreFileTask] ").append(this.setName).toString());
		}
		catch (Throwable e)
		{
			String errMsg = new StringBuffer().append("[RestoreFileSet.postRestore] Unexpected error. ").append(e.getMessage()).toString();
			IOException ioe = new IOException(errMsg);
			ioe.initCause(e);
			throw ioe;
		}
	}

	/**
	 * createDirectory Method<br>
	 *
	 * @param entry BackupFile
	 */
	protected void createDirectory(BackupFile entry)
	{
		// Reports the directory creation, creates missing parents, then sets the directory's time
		// from the entry; getLastModified must be a numeric string or parsing throws.
		restoreTask.listener.logMessage(restoreTask.res.getMessage("RESTORE_MGR_CREATE_DIR", restoreFile.getAbsolutePath()));
		restoreTask.listener.notifyStatus(restoreTask.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", restoreTask.res.getMessage(restoreTask.downloadingKey)), getSetDisplayName(), 0);
		FileOps.makeDirs(restoreFile, true);
		FileOps.setLastModified(restoreFile, Long.parseLong(entry.getLastModified()));
	}

	/**
	 * directoryExists Method<br>
	 *
	 * @param entry BackupFile
	 * @return boolean
	 */
	protected boolean directoryExists(BackupFile entry)
	{
		return FileOps.exists(restoreFile);
	}

	/**
	 * Open a output stream to restore to local.
	 *
	 * @return OuputStream
	 * @throws IOException
	 */
	public OutputStream openOutputStream()
		throws IOException
	{
		// The caller must let restoreDelta collect deltas first: with none, output goes to the
		// temp file from getTempFile; with deltas, it goes directly to the target.
		if (deltaFiles.size() == 0)
		{
			tempFile = getTempFile();
			return FileOutputs.create(tempFile.getAbsolutePath());
		}
		else
		{
			return FileOutputs.create(restoreFile.getAbsolutePath());
		}
	}

	/**
	 * restoreByType Method
	 *
	 * @throws BackupSetException2
	 */
	protected void restoreByType()
		throws BackupSetException2
	{
		// The restored path's key is removed only when present, so entries restored twice leave
		// the store unchanged the second time.
		if (registry != null)
		{
			String sFileName = FileOps.normalizePath(backupInfo.getPath());
			StoreKey key = new StoreKey(sFileName);
			StoreValue value = (StoreValue) registry.get(key);
			if (value != null)
			{
				registry.remove(key);
			}
		}

		// Link entries take priority over the type code; type T creates directories, and every
		// other type is restored as file content.
		if (StringUtil.isLinkType(backupInfo.getLinkType()))
		{
			restoreLink(backupInfo, restoreTask.source, this.restoreFile, getSetDisplayName());
		}
		else if ("T".equals(backupInfo.getType()))
		{
			createDirectories();
		}
		else
		{
			restoreExisting();
		}
	}

	/**
	 * restore to an existing file<br>
	 *
	 * @throws BackupSetException2
	 */
	protected void restoreExisting()
		throws BackupSetException2
	{
		// Both dates are parsed before the existence check, so the modification-time lookup runs
		// even for a missing target.
		Date backupRecordDate = parseRecordDate(backupInfo);
		Date fileModifiedData = parseFileDate(this.restoreFile);

		boolean isSameFile = true;
		if (FileOps.exists(this.restoreFile))
		{
			String sPath = this.restoreFile.getAbsolutePath();
			FileEntry fileEntry = FileOps.getEntry(sPath, false);
			// A path with no entry information is treated as type 1, which fails the type-2 check
			// and is reported as a type conflict rather than overwritten.
			byte EntryType = fileEntry != null ? fileEntry.getLinkType() : (byte) 1;
			// Link type conflict
			if (EntryType != 2)
			{
				String sErrMsg = restoreTask.res.getMessage("FILE_EXIST_WITH_DIFF_TYPE", sPath);
				restoreTask.listener.logError(sErrMsg);
				restoreTask.listener.notifyStatus(sErrMsg, sPath, -1);
				return;
			}

			// The target counts as unchanged only when its modification time equals the record
			// time to the millisecond and its length equals the backed-up size.
			isSameFile = fileModifiedData.getTime() == backupRecordDate.getTime()
				&& this.restoreFile.length() == this.backupInfo.getFileSize();

			if (isSameFile)
			{
				String sHash = backupInfo.getHash();
				// An unchanged file is never rewritten; it only gets permissions applied when
				// permission restore is on and a non-empty hash exists, otherwise a same-file
				// message is logged.
				if (this.restoreTask.restorePermission && (sHash != null) && !"".equals(sHash))
				{
					LinkRestoreInfo lrInfo= new LinkRestoreInfo(backupInfo.getPath(), this.restoreFile.getAbsolutePath(), backupInfo.getHash());

					RestoreFileTask.applyPermissions(this.restoreTask, lrInfo, false, backupInfo.getRestoreSize(), false, true);
				}
				else
				{
					String sLog = restoreTask.res.getMessage("ONLINE_RESTORE_CMD_SAME_FILE_MSG", this.restoreFile.getAbsolutePath());
					restoreTask.listener.logMessage(sLog);
					restoreTask.listener.notifyStatus(sLog, "", -1);
				}

				return;
			}
			else
			{
				// A changed existing file needs overwrite approval; a refusal has already been
				// logged and counted as skipped by confirmOverwrite.
				if (!confirmOverwrite(this.restoreFile.getAbsolutePath(), backupInfo.getRestoreSize()))
				{
					return;
				}
			}
		}

		restoreDelta();
	}

	protected void restoreDelta()
		throws BackupSetException2
	{
		// A file reported in use is redirected to an alternate path, and every later step uses
		// that path.
		if (TempFileChecker.isFileInUse(restoreTask.backupSet.getType(), this.restoreFile))
		{
			this.restoreFile = TempFileChecker.getAlternateFile(this.restoreFile);
		}

		if (deltaList != null && !deltaList.getPath().equals(backupInfo.getPath()))
		{
			clearDeltaList();
		}

		if (deltaList == null)
		{
			deltaList = new DeltaList(backupInfo.getPath());
		}

		BackupFile latestFile = null;
		ArrayList list = backupInfo.getBackupFiles();
		File deltaFile = null;
		File parentFile = restoreFile.getParentFile();
		restoreTask.listener.setCurrentFileSize(new Long(backupInfo.getRestoreSize()));

		restoreTask.listener.logMessage(restoreTask.res.getMessage(restoreTask.restoreFileKey, getFilePath(), com.ixdaria.afc.util.SizeFormatter.format(backupInfo.getRestoreSize())));
		restoreTask.listener.notifyStatus(restoreTask.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", restoreTask.res.getMessage(restoreTask.downloadingKey)), getFilePath(), 0);

		// A broken chain of dates or more than one Current version stops the restore with
		// DELTA_CORRUPT before any directory is prepared.
		if (!isDeltaSequenceValid(list))
		{
			String sErrMsg = restoreTask.res.getMessage("DELTA_CORRUPT");
			restoreTask.listener.logError(sErrMsg);
			restoreTask.listener.notifyStatus(sErrMsg, getFilePath(), -1);
			return;
		}

		FileOps.prepareDir(parentFile);

		// The interrupt flag is checked per entry so a user stop ends the scan promptly with
		// BackupSetException2.
		for (int i = 0; i < list.size(); i++)
		{
			if (restoreTask.interrupted)
			{
				throw new BackupSetException2(restoreTask.res.getMessage("USER_INTERRUPTED"));
			}

			BackupFile entry = (BackupFile) list.get(i);
			if ("D".equals(entry.getType()) || "I".equals(entry.getType()))
			{
				// Delta file, collect the file for later merge
				deltaFiles.add(entry);
			}
			else
			{
				// Full file,
				latestFile = entry;

				deltaFile = getDeltaTmpFile(entry.getVersion());
			}
		}

		// Deltas without a full copy cannot be rebuilt, so this is reported as corruption and
		// nothing is written.
		if (latestFile == null)
		{
			// The incremental file doesn't have any previous, wierd problem, stop the restore
			String sErrMsg = restoreTask.res.getMessage("DELTA_CORRUPT");
			restoreTask.listener.logError(sErrMsg);
			restoreTask.listener.notifyStatus(sErrMsg, getFilePath(), -1);
			return;
		}

		// Restore file with one full, and zero to multiple deltas is the common scenario

		int nMergeDeltaCount = 0;

		if ( (this.deltaFiles.size()) == 0 )
		{
			// no incremental files restore the full file directly (No need to merge)
			if (restoreTask.interrupted)
			{
				throw new BackupSetException2(restoreTask.res.getMessage("USER_INTERRUPTED"));
			}

			// Without deltas, the full copy normally goes through the version temp file, but
			// entries restored in place write straight to the target.
			if (WindowsSystemBackup.restoresInPlace(restoreTask.backupSet.getType(), restoreFile))
			{
				deltaFile = restoreFile;
			}

			RestoreDeltaTask resTask = new RestoreDeltaTask(restoreTask, this, latestFile, deltaFile, this.restoreFile, false, ! this.restoreTask.restorePermission);

			resTask.execute();
		}
		else
		{
			new DeltaEventDispatcher();

			// create a restore delta task for the current version
			new RestoreDeltaTask(restoreTask, this, latestFile, deltaFile, null, true, true).execute();

			// delta restorer
			DeltaFileRestorer deltaRestorer =
				new DeltaFileRestorer(restoreTask, this, deltaFiles, deltaList, setName);

			ArrayList alDeltas = deltaRestorer.restoreDeltas();

			// create the merge delta task and kick it off
			MergeDeltaTask mTask = new MergeDeltaTask(restoreTask, this, alDeltas, deltaFile, setName);
			// The merge is queued, not awaited, so the post-restore task below is also submitted
			// while merging may still be in progress.
			restoreTask.executor.submit(mTask, new StringBuffer().append("[MergeDeltaTask] ").append(this.setName).toString());
			if (restoreTask.interrupted)
			{
				throw new BackupSetException2(restoreTask.res.getMessage("USER_INTERRUPTED"));
			}
		}

		// Post restore with a sync operation
		postRestore();
	}

	/**
	 * Get the BackupInfo - the backup information object.
	 *
	 * @return BackupInfo
	 */
	public BackupInfo getBackupInfo()
	{
		return this.backupInfo;
	}

	/**
	 * Get the Backup Set's name.
	 *
	 * @return String
	 */
	public String getSetName()
	{
		return setName;
	}

	/**
	 * Get the target desintation file object the backup set is restoring to.
	 *
	 * @return File
	 */
	public File getRestoreFile()
	{
		return restoreFile;
	}

	/**
	 * createDirectories Method<br>
	 * This method is to create directories for restore.
	 *
	 */
	private void createDirectories()
		throws BackupSetException2
	{
		// Walks the backup versions of a directory entry, creating the directory when absent and
		// checking the type when present.
		ArrayList list = backupInfo.getBackupFiles();
		for (int i = 0; i < list.size(); i++)
		{
			if (restoreTask.interrupted)
			{
				throw new BackupSetException2(restoreTask.res.getMessage("USER_INTERRUPTED"));
			}

			BackupFile entry = (BackupFile) list.get(i);
			// The first entry rejected by the source filter ends the whole walk; later entries are
			// not checked.
			if (!restoreTask.source.accept(entry))
			{
				return;
			}

			if (directoryExists(entry))
			{
				String sPath = this.restoreFile.getAbsolutePath();
				FileEntry fileEntry = FileOps.getEntry(sPath, false);
				// An existing directory must report link type 0; a missing entry defaults to 1 and
				// is reported as a type conflict.
				byte EntryType = fileEntry != null ? fileEntry.getLinkType() : (byte) 1;
				// Link type conflict
				if (EntryType != 0)
				{
					String sErrMsg = restoreTask.res.getMessage("FILE_EXIST_WITH_DIFF_TYPE", getFilePath());
					restoreTask.listener.logError(sErrMsg);
					restoreTask.listener.notifyStatus(sErrMsg, sPath, -1);
					return;
				}
			}
			else
			{
				AppLog.debugFor("RestoreFileBackupSet", "createDir mkdirs", restoreFile.getAbsolutePath());
				createDirectory(entry);
			}
		}
	}

	/**
	 * Restore the file. If the target is link, create the softlink.
	 * If the target link direcotry present, re-create the softlink to point
	 * the target new location.
	 *
	 * @param backupInfo BackupInfo
	 * @param file Target file to be restored
	 */
	@SneakyThrows
	private void restoreLink(BackupInfo backupInfo, BackupSetConfig config, File file, String sDispPath)
	{
		// Creates or replaces a link at the target, skipping it under an applet host or on a
		// platform that does not allow the link type.
		try
		{
			// If the platform running in Applet for online Java version
	        if (restoreTask.host.isApplet())
	        {
		        String sLog = restoreTask.res.getMessage("APPLET_RESTORE_SKIP_LINK_MSG", sDispPath);
		        restoreTask.listener.logWarning(sLog);
				restoreTask.listener.notifyStatus(sLog, "", -1);
				restoreTask.listener.notifyProgress(new Long(-1), new Long(-1), new Long(-1));

		        return;
	        }

    		if (!isLinkTypeAllowed(backupInfo.getLinkType()))
			{
				String sErrMsg = restoreTask.res.getMessage("LINK_INVALID_PLATFORM_MSG", sDispPath);
				restoreTask.listener.logMessage(sErrMsg);
				restoreTask.listener.notifyStatus(sErrMsg, "", -1);
				restoreTask.listener.notifyProgress(new Long(-1), new Long(-1), new Long(-1));

				return;
			}

			Date backupRecordDate = parseRecordDate(backupInfo);
			Date fileModifiedData = parseFileDate(file);

			boolean isSameFile = false;
			String sHash = backupInfo.getHash();

			// For codes 49 and 34 any existing path is deleted unconditionally and a simple link
			// is created with no overwrite prompt or same-target check.
			if (backupInfo.getLinkType() == 49 || backupInfo.getLinkType() == 34)
			{
				if (FileOps.exists(file))
				{
					FileOps.delete(file);
				}
				restoreTask.listener.logMessage(restoreTask.res.getMessage("RESTORE_MGR_CREATE_LINK", file.getAbsolutePath()));
				restoreTask.listener.notifyStatus(restoreTask.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", restoreTask.res.getMessage("RESTORE_MGR_CREATE_LINK", file.getAbsolutePath())), file.getAbsolutePath(), 0);
				FileOps.createSimpleLink(backupInfo.getLinkType(), file.getAbsolutePath());
				if ((sHash != null) && !("".equals(sHash)))
				{
					// Not support HardLink with valid MD5, so do nothing
				}
				return;
			}

			byte EntryType;
			if (FileOps.exists(file))
			{
				String sPath = file.getAbsolutePath();
				FileEntry fileEntry = FileOps.getEntry(sPath, false);
				EntryType = fileEntry != null ? fileEntry.getLinkType() : (byte) 1;

				// An existing path with a different link code is reported as a conflict and left
				// untouched.
				if (EntryType != backupInfo.getLinkType())
				{
					// Link type conflict
					String sErrMsg = restoreTask.res.getMessage("FILE_EXIST_WITH_DIFF_TYPE",  sPath);
					restoreTask.listener.logError(sErrMsg);
					restoreTask.listener.notifyStatus(sErrMsg, sPath, -1);
					return;
				}

				isSameFile = false;
				if (fileEntry != null && fileEntry.FileSystemObjectTargetPath() != null)
				{
					String sTarget = fileEntry.FileSystemObjectTargetPath();

					if (sTarget != null)
					{
						// The existing link counts as the same when its target equals the expected
						// one: the temp file path when restoring to temp, otherwise the backed-up
						// link target.
						isSameFile = sTarget.equals(restoreTask.restoreToTemp ? this.getTempFile().getAbsolutePath() : backupInfo.getLinkTarget());
					}
				}

				if (!isSameFile)
				{
					if (!confirmOverwrite(file.getAbsolutePath(), backupInfo.getRestoreSize()))
					{
						return;
					}

					// A different link is deleted only after overwrite approval, which also
					// decides whether a skip was counted.
					file.delete();
				}
			}

			// Report a link whose target does not exist
			try
			{
				// When links are not followed, a missing target is only reported; the link is
				// still created, and runtime failures of this check are ignored.
				if (! restoreTask.followLink)
				{
					String sTarget = backupInfo.getLinkTarget();

					if (! ("".equals(sTarget)))
					{
						File targetFile = new File(sTarget);
						if (!FileOps.exists(targetFile))
						{
							String sLog = restoreTask.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", restoreTask.res.getMessage("SKIP_LINK_TARGET_MSG"));
							restoreTask.listener.logMessage(restoreTask.res.getMessage("BS_GENERAL_MSG",
																			  sLog,
																			  new StringBuffer().append(sDispPath).append(" -> ").append(sTarget).toString()));
							restoreTask.listener.notifyStatus(sLog, new StringBuffer().append(sDispPath).append(" -> ").append(sTarget).toString(), -1);
						}
					}
				}
			}
			catch (RuntimeException e)
			{
			}

			if (FileOps.exists(file) && isSameFile)
			{
				// An identical link with a hash only has its time updated, and only when link time
				// updating or permission restore is enabled; otherwise a same-file message is
				// logged.
				if ((sHash != null) && !("".equals(sHash)) && (AppContext.updateLinkTime || restoreTask.restorePermission))
				{
					FileOps.setLastModified(file, parseRecordDate(backupInfo).getTime());
					return;
				}

				String sLog = restoreTask.res.getMessage("ONLINE_RESTORE_CMD_SAME_FILE_MSG", file.getAbsolutePath());
				restoreTask.listener.logMessage(sLog);
				restoreTask.listener.notifyStatus(sLog, "", -1);
				restoreTask.listener.notifyProgress(new Long(-1), new Long(-1), new Long(-1));

				return;
			}
			else
			{
				File parentFile = file.getParentFile();
				File tmpFile = file;
				// The _<name><restoreId>.tmp path is used only when the earlier delete left the
				// file in place; the link is then created there and renamed over the target.
				if (file.exists())
				{
					tmpFile = new File(parentFile, new StringBuffer().append("_").append(file.getName()).append(restoreTask.restoreId).append(".tmp").toString());
				}
				String sPath = tmpFile.getAbsolutePath();
				String sLog = restoreTask.res.getMessage("RESTORE_MGR_CREATE_LINK", file.getAbsolutePath());
				restoreTask.listener.logMessage(sLog);
				restoreTask.listener.notifyStatus(restoreTask.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", sLog), file.getAbsolutePath(), 0);
				FileOps.makeDirs(parentFile, true);

				String sLinkTarget = backupInfo.getLinkTarget();
				// A link target set through setLinkTarget replaces the backed-up target only while
				// restoring to temp.
				if (restoreTask.restoreToTemp && this.linkTarget != null)
				{
					sLinkTarget = this.linkTarget;
				}
				FileOps.createLink(backupInfo.getLinkType(), sPath, sLinkTarget);

				if (file != tmpFile)
				{
					// Replace the existing file with the newly created link
					file.delete();
					FileOps.rename(tmpFile, file);
				}
				else if (Platform.IS_WINDOWS ||
						 Platform.IS_UNIX)
				{
					// A link created directly at the target gets the record time on Windows and
					// Unix.
					FileOps.setLastModified(file, parseRecordDate(backupInfo).getTime());

					if ((sHash != null) && !("".equals(sHash)))
					{
					}
                }
			}
			// Reset the progress of this entry
			restoreTask.listener.notifyProgress(new Long(-1), new Long(-1), new Long(-1));
		}
		catch(Exception e)
		{
			// Checked exceptions are rethrown unchanged through SneakyThrows; other throwables are
			// wrapped below into an Exception whose message carries the class name, message and
			// full stack trace text.
			if (RestoreListCmd.debugEnabled)
	        {
	            e.printStackTrace();
	        }
			throw e;
		}
		catch (Throwable t)
		{
			if (RestoreListCmd.debugEnabled)
			{
				t.printStackTrace();
			}
			StringWriter stack = new StringWriter();
			t.printStackTrace(new PrintWriter(stack));
			throw new Exception(new StringBuffer().append(t.getClass().getName()).append(":").append(t.getMessage()).append("\n").append(stack.toString()).toString());
		}
	}

	private static boolean isLinkTypeAllowed(byte linkType)
	{
		// Codes are grouped by platform flag: 16 requires Windows hard-link support, 17 and 18
		// require Windows other than the listed older versions, 49 and 50 Unix, 34 and 33 Mac; any
		// other code is refused.
		if(linkType == 16)
		{
			return Platform.IS_WIN_HARDLINK_SUPPORTED;
		}
		else if(linkType == 17 ||
			linkType == 18)
		{
			return Platform.IS_WINDOWS && !Platform.IS_WIN_NT && !Platform.IS_WIN_2000 && !Platform.IS_WIN_XP && !Platform.IS_WIN_2003 && !Platform.IS_WIN_2003_R2;
		}
		else if(linkType == 49 ||
			linkType == 50)
		{
			return Platform.IS_UNIX;
		}
		else if(linkType == 34 ||
			linkType == 33)
		{
			return Platform.IS_MAC;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Clear the delta list.  Removes the delta list containing previous delta file set's history data.
	 */
	protected void clearDeltaList()
	{
		// Deletes every file the delta list references before dropping it; callers must check
		// deltaList is not null first.
		ArrayList list = deltaList.getItems();
		for (int i = 0;i < list.size(); i++)
		{
			DeltaItem item = (DeltaItem) list.get(i);
			FileOps.delete(item.getFile());
		}
		deltaList = null;
	}

	@SneakyThrows
	public static void rethrowGzipError(Exception ex)
	{
		// Rethrows only gzip failures, either GzipException or an IOException whose message
		// contains NotInGZipFormat; any other exception returns normally so the caller can
		// continue.
		if ((ex instanceof com.ixdaria.afc.util.GzipException)
			|| ((ex instanceof IOException)
				&& ex.getMessage() != null
				&& ex.getMessage().indexOf("NotInGZipFormat") != -1))
		{
			throw ex;
		}
	}

	/**
	 * confirmOverwrite Method<br>
	 *
	 * @param restoreToFileAbsolutePath String
	 * @param lExpectedSize long
	 * @return boolean
	 */
	protected boolean confirmOverwrite(String restoreToFileAbsolutePath, long lExpectedSize)
		throws BackupSetException2
	{
		// Mode 2 overwrites and mode 4 skips without asking; answers 2 and 4 set those modes on
		// the shared task, so later files in the same restore are not asked again.
		if (restoreTask.overwriteMode == 2)
		{
			return true;
		}
		else if (restoreTask.overwriteMode == 4)
		{
			skipFile(restoreToFileAbsolutePath, this.backupInfo.getRestoreSize(), this.backupInfo.getFileSize());
			return false;
		}

		// Ask user whether to overwrite this entry
		int iAnswer = askOverwrite(restoreToFileAbsolutePath);

		if (iAnswer == 1)
		{
			return true;
		}
		else if (iAnswer == 2)
		{
			restoreTask.overwriteMode = 2;
			return true;
		}
		else if (iAnswer == 3)
		{
			skipFile(restoreToFileAbsolutePath, this.backupInfo.getRestoreSize(), this.backupInfo.getFileSize());
			return false;
		}
		else if (iAnswer == 4)
		{
			restoreTask.overwriteMode = 4;
			skipFile(restoreToFileAbsolutePath, this.backupInfo.getRestoreSize(), this.backupInfo.getFileSize());
			return false;
		}
		else
		{
			throw new BackupSetException2(restoreTask.res.getMessage("USER_INTERRUPTED"));
		}
	}

	private int askOverwrite(String restoreToFileAbsolutePath)
	{
		String sTitle = restoreTask.res.getMessage("CONFIRM_DIALOG_TITLE");
		String sMsg1 = restoreTask.res.getMessage("CONFIRM_FOUND_DUPLICATE");
		String sMsg2 = restoreToFileAbsolutePath;
		String sMsg3 = restoreTask.res.getMessage("CONFIRM_ASK_OVERWRITE");

		return showConfirmDialog(-1, sTitle, sMsg1, sMsg2, sMsg3);
	}

	private int showConfirmDialog(int iDialogOption, String sTitle, String sMsg1, String sMsg2, String sMsg3)
	{
		if (restoreTask.CONFIRM_DIALOG == null)
		{
			return -1;
		}

		restoreTask.CONFIRM_DIALOG.show(iDialogOption, sTitle, sMsg1, sMsg2, sMsg3);

		return restoreTask.CONFIRM_DIALOG.getResult();
	}

	/**
	 * Identify if the delta file sequence is valid
	 *
	 * @param alFiles ArrayList
	 * @return boolean true if the delta file sequence is valid, otherwise false
	 */
	boolean isDeltaSequenceValid(ArrayList alFiles)
	{
		// Returns true for an empty list; for example, entries with dates A to B then B to C pass,
		// while a second entry starting at X fails unless its version equals B.
		String sPreviousDate = "";
		int iCountOfCurrent = 0;
		for (int i = 0, max = alFiles.size(); i < max; i++)
		{
			BackupFile entry = (BackupFile) alFiles.get(i);
			if (i != 0)
			{
				// If it is not the first delta file, the lower date should be same
				// as the previous upper one, or its version should be.
				if (!sPreviousDate.equals(entry.getStartDate())
					&& !(sPreviousDate.equals(entry.getVersion())))
				{
					return false;
				}
			}
			sPreviousDate = entry.getEndDate();

			// Version names are compared case-insensitively, so Current and CURRENT count as the
			// same and a second one fails the check.
			if ("Current".toLowerCase().equals(entry.getVersion().toLowerCase()))
			{
				// Only one current file is allowed
				if (iCountOfCurrent != 0)
				{
					return false;
				}
				iCountOfCurrent++;
			}
		}
		return true;
	}

	protected void skipFile(String sDispPath, long bytesToSkip, long bytesSkipped)
	{
		// Besides logging, the skipped sizes are passed to adjustSent so the task's byte totals
		// still add up.
		String sErrMsg = restoreTask.res.getMessage("BS_GENERAL_MSG", restoreTask.skipMessage, sDispPath);
		restoreTask.listener.logWarning(sErrMsg);
		restoreTask.listener.notifyStatus(restoreTask.skipMessage, sDispPath, -1);
		restoreTask.adjustSent(false, true, bytesToSkip, bytesSkipped);
	}

	/**
	 * Stop performing restore
	 *
	 * @throws IOException
	 */
	public void stopRestore()
		throws IOException
	{
		// Deletes leftover delta files before asking a fresh RestoreFileTask to ensure the
		// provider for this restore id.
		if (deltaList != null)
		{
			clearDeltaList();
		}

		RestoreFileTask task = new RestoreFileTask(restoreTask, this);
		task.ensureProvider(restoreTask.restoreId);
	}

	/**
	 * Set the stop status of the restore task to RESTORE_STOP_SUCCESS.
	 *
	 */
	protected void setStopSuccessStatus()
	{
		// Written on the shared task, so the last file set constructed determines the value.
		restoreTask.stopStatus = "RESTORE_STOP_SUCCESS";
	}

	public File getDeltaTmpFile(String version)
	{
		try
		{
			File parentFile = restoreFile.getParentFile();

			CRC32 crc32 = new CRC32();
			// Hashes the full backup path as UTF-16 bytes, which Java always supports, and appends
			// the version, such as _restore_<hex>_Current.tmp, so each version of one path gets
			// its own temp file.
			crc32.update(backupInfo.getPath().getBytes("UTF-16"));
			String sCrc = Long.toHexString(crc32.getValue());

			String fileName = new StringBuffer().append("_restore_").append(sCrc).append("_").append(version).append(".tmp").toString();

			return new File(parentFile, fileName);
		}
		catch (UnsupportedEncodingException ue)
		{
			RuntimeException e = new RuntimeException("[RestoreFileSEt.getDeltaTmp] UnsupportedEncodingException");
			e.initCause(ue);
			throw e;
		}
	}

	protected String getFilePath()
	{
		// Reflects any in-use redirection, because restoreDelta may have replaced restoreFile.
		return restoreFile.getAbsolutePath();
	}

	protected String getSetDisplayName()
	{
		return setName;
	}

	public void setLinkTarget(String sTarget)
	{
		this.linkTarget = sTarget;
	}
}
