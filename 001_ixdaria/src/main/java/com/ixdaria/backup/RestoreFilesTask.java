/*
 * Runs one restore job: run registers a listener, calls prepare and executeJob, then reports the
 * final status and cleans up. executeJob checks the temp directory, may trim the selected sources,
 * loads a file queue and hands it to restoreFiles. restoreFiles drains that queue, expands each
 * entry into its not-yet-seen ancestors, chooses an output file by product type and options, and
 * passes it to a restorer. Job state lives in the shared RestoreContext, whose status the listener
 * updates from progress events. Per-run maps track directory permission sets, versioned directory
 * renames and paths skipped after a per-item failure.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.MSExchangePSManager;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.util.Gate;
import com.ixdaria.obc.core.JobContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import com.ixdaria.afc.microsoft.MSExchangePSManager$MailboxDatabaseNode;

public class RestoreFilesTask extends BackupCommand implements ModifiedTimeSource
{
	/**
	 * Relative to the user home; getBackupSetIpcDir appends the backup set ID.
	 */
	private static final String BACKUP_SET_IPC_DIR = "ipc" + File.separator + "BackupSet";
	protected String interruptMessage = messages.getMessage("USER_INTERRUPTED");

	protected RestoreContext context;
	protected RestoreLogWriter treeLoader;
	protected String logLevel = "info";
	protected RestoreOptions options;
	/**
	 * Permission sets of directories still open, keyed by output path; filled at a directory's
	 * begin entry and emptied at its end entry.
	 */
	private HashMap dataSets = new HashMap(4096);
	/**
	 * Source path of the last entry seen by resolveFile; a following entry with the same path is a
	 * further version of it.
	 */
	private String lastPath = "";
	/**
	 * Maps a directory's original output path to its versioned name so files under it follow the
	 * rename; lastRemapKey is the key used last and is tried first.
	 */
	private HashMap pathRemap = new HashMap();
	private String lastRemapKey;
	private BackupIpcThread ipcThread = null;
	protected MAPIExMessageBackupManager mapiBackupManager;
	private String product;
	/**
	 * Source paths that failed with a per-item error; entries at or under them are skipped.
	 */
	private ArrayList skippedPaths = new ArrayList();
	/**
	 * Counts entries added to fileCheckSet so it can be committed every 1024 additions.
	 */
	private volatile int fileCount = 0;
	/**
	 * Keys of entries already queued for restore, so an ancestor shared by many entries is
	 * restored once.
	 */
	private IndexedSet fileCheckSet;

	/**
	 * Bound to this task at construction, but attached to the events only while run is executing.
	 */
	private EventListener listener = new RestoreEventListener(this);

	TempDirOption tempOption;

	public RestoreFilesTask(JobContext jobContext,
		RestoreSet restoreProfile, String systemName,
		TempDirOption tempDirOption, RestoreOptions options,
		RestoreEvent events)
	{
		// Delegates with no download set.
		this(jobContext, restoreProfile, systemName, tempDirOption,
			(DownloadSet)null, options, events);
	}

	public RestoreFilesTask(JobContext jobContext,
		RestoreSet restoreProfile, String systemName,
		TempDirOption tempDirOption, DownloadSet downloadDataSet, RestoreOptions options,
		RestoreEvent events)
	{
		// Delegates with collection info not skipped and item limit, set size and group mode all
		// -1.
		this(jobContext, restoreProfile, systemName, tempDirOption,
			downloadDataSet, false, -1, -1, -1, options, events);
	}

	public RestoreFilesTask(JobContext jobContext,
		RestoreSet restoreProfile, String systemName,
		TempDirOption tempDirOption, DownloadSet downloadDataSet,
		boolean skipCollectionInfo, int backupSetItemLimit, int backupSetSize, int groupMode, RestoreOptions options,
		RestoreEvent events)
	{
		super(jobContext);
		// A null option falls back to the default, which gives the context an empty temp dir
		// string.
		tempOption = (tempDirOption != null
			? tempDirOption : new TempDirOption());
		this.options = options;
		context = new RestoreContext(jobContext, restoreProfile,
			systemName, (tempOption.isUseDefault() ? "" : tempOption.getTempDir()),
			restoreProfile.getRestoreLocation(), options.getRestoreMode(), options.getRestoreTime(),
			options.getFilter(), options.getEncoding(), events,
			options.getSelectMode());
		context.verifyChecksum = options.isVerifyChecksum();
		context.deleteExtraFiles = options.isDeleteExtraFiles();
		context.restorePermission = options.isRestorePermission();
		context.skipCollectionInfo = skipCollectionInfo;
		context.backupSetItemLimit = backupSetItemLimit;
		context.backupSetSize = backupSetSize;
		context.groupMode = groupMode;

		context.downloadSet = downloadDataSet;

		// Needs context.backupSet and context.logDir, so it runs only after the context is built.
		initTreeLoader();

		SystemLog.init();

		// Starting status; the listener and reportStatus later read or replace it.
		markStopSuccess();

		product = context.restoreSet.getProductType();
		ipcThread = new BackupIpcThread(
			"[Thread][BackupIpcThread]",
			getBackupSetIpcDir(), "RESTORE", null);

		// Only the MAPI mail product type gets a backup manager; createRestorer hands it to each
		// MAPI restorer.
		if("Microsoft Exchange Mail (MAPI)".equals(product))
		{
			mapiBackupManager =
				MAPIBackupManagerFactory.createBackupManager(
					context.userHome,
					context.restoreSet.getExchangeVersion(),
					context.events);
		}

		// Kept under the restore set's temp dir and closed in cleanup.
		fileCheckSet = createFileSet(context.restoreSet.getTempDir(), "FileCheck");
	}

	protected void markStopSuccess()
	{
		context.status = "RESTORE_STOP_SUCCESS";
	}

	public static boolean isSkipDownload()
	{
		return false;
	}

	public void run()
	{
		// Added before prepare so events raised anywhere in the job reach the listener.
		context.events.addListener(listener);
		try
		{
			prepare();

			executeJob();
		}
		catch(RestoreAbortException ie)
		{
			context.events.warn(ie.getMessage());
			context.events.log(ie.getMessage(), "", -1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			context.events.error(e.getMessage());
			context.events.log(e.getMessage(), "", -1);
		}
		finally
		{
			// Status is reported before cleanup because reportStatus picks the log level that
			// cleanup then applies.
			reportStatus(context.status);

			cleanup();

			context.events.removeListener(listener);
		}
	}

	public void executeJob()
	throws MSExchangeExpt.UnableToLoadLibrary,
		MSVMExpt,
		HostServerException, BackupException,
		RestoreAbortException,
		IOException,
		InterruptedException,
		ParserConfigurationException,
		SAXException
	{
		// The context runs on its own thread; the outer finally below shuts it down.
		new Thread(context, "RestoreOption").start();
		
		// Copied before any filtering so the outer finally can put the caller's selection back,
		// whichever way the method leaves.
		ArrayList originalSourcePaths =
			new ArrayList(context.restoreSet.getSelectedSources());

		try
		{
			RestoreLogWriter.prepare(context.restoreSet.getBackupSetId(), userConfig);

			// Reset quit flag
			context.quit = false;

			initJob();

			context.events.begin("");

			// Report version label in the trace log
			String message = (userConfig.isGenerateMode()
				? "BS_GEN_START" : JobContext.getCurrent().getStartMessageKey());

			String version = SystemFlags.productName + " (" + SystemFlags.getHostName() + ")";
			message = messages.getMessage(message, version, "6.15.0.0");
			context.events.info(message);
			context.events.log(message, "", -1);

			File tempDir = context.restoreSet.getTempDir();
			// These early returns still pass through the finally, so the IPC thread and context
			// are shut down.
			if(!context.restoreSet.isDirExist(tempDir))
			{
				String errMsg = context.resources.getMessage("TEMP_DIR_NOT_EXIST") + " "
					+ context.resources.getMessage("TEMP_DIR") + " = \"" + tempDir.getAbsolutePath() + "\"";
				context.events.error(errMsg);
				return;
			}

			if(!context.restoreSet.isDirWritable(tempDir))
			{
				String errMsg = context.resources.getMessage("TEMP_DIR_ACCESS_DENIED") + " "
					+ context.resources.getMessage("TEMP_DIR") + " = \"" + tempDir.getAbsolutePath() + "\"";
				context.events.error(errMsg);
				return;
			}
			
			// When hasIpcRequest reports true for the IPC thread and the queried system ID is not
			// "CDP", the job is reported cancelled before any file is restored.
			if(canRestore(new ChoiceItem()))
			{
				context.events.cancelled("");
				return;
			}

			ipcThread.start();

			// Set the system ID if there is only one system ID in the
			// download set
			ArrayList systemIds = context.restoreSet.getSystemIds();

			// Only a single system ID is set here; with none or several the context value is left
			// as it is.
			if(systemIds.size() == 1)
			{
				context.systemId = (String)systemIds.get(0);
			}

			// When restoring to the original location (empty restoreDir) on a version for which
			// isDAGType holds, databases found in the server's mailbox list are dropped first; if
			// none remain, nothing is restored.
			if("Microsoft Exchange Server".equals(context.restoreSet.getProductType()) &&
				MSExchangePSManager.isDAGType(context.restoreSet.getExchangeVersion()) &&
				"".equals(context.restoreDir))
			{
				filterActiveDatabases();

				ArrayList restoreList = context.restoreSet.getSelectedSources();
				if(restoreList.size() == 0)
				{
					return;
				}
			}

			RestoreFileQueue command = newFileQueue();

			try
			{
				context.downloadTracker.load(command, "[RestoreFilesCmd.executeJob.DownloadFileSetTree]");

				// Snapshot taken because restoreFiles widens the selected sources with pending
				// queue items on every pass; putting it back keeps that widening inside the call.
				ArrayList to = new ArrayList(context.restoreSet.getSelectedSources());

				restoreFiles(command, "", null);

				context.restoreSet.setSelectedSources(to);

				context.events.completed("");
			}
			finally
			{
				// The queue is closed even when loading or restoring throws.
				command.close();
			}
		}
		finally
		{
			ipcThread.shutdown();
			context.shutdown();

			context.restoreSet.setSelectedSources(originalSourcePaths);
		}
	}

	protected RestoreFileQueue newFileQueue()
	{
		// Subclasses may supply another queue; the tree name comes from getTreeName.
		return new RestoreFileQueue(context, getTreeName());
	}

	protected String getRestorePath(BackupFileEntry2 backupFileEntry)
	{
		// Subclasses may map an entry elsewhere; a null result makes restoreFiles skip the entry.
		return (backupFileEntry.getTargetPath());
	}

	protected void restoreFiles(
		RestoreFileQueue command, String systemName, Collection existingFiles)
	throws MSExchangeExpt.UnableToLoadLibrary,
		MSVMExpt,
		HostServerException,
		RestoreAbortException,
		IOException,
		InterruptedException,
		ParserConfigurationException,
		SAXException
	{
		// Re-evaluated per entry for the server database product on a version for which
		// isExchangeVSSType holds; when it ends true the working dir is deleted after the loop.
		boolean isExchange2003 = false;

		// Local copy; the mail and database branches below redirect it to a temp or working dir,
		// and that change carries over to later entries.
		String restoreDir = context.restoreDir;

		// With a restore directory chosen and queue paths already carrying a system prefix, the
		// system ID is cleared before any output path is built.
		if(!"".equals(context.restoreDir) && command.hasSystemPrefix())
		{
			context.systemId = "";
		}

		TargetSelection targetSelection = context.restoreSet.getTargetSelection();

		if(targetSelection != null)
		{
			String path = targetSelection.getPath();

			context.pathMapper.setTargetPath(path);
		}

		// Keep going until the queue is finished and no download is pending
		while(!command.isFinished() || !command.isIdle() || context.downloadTracker.getPendingCount() > 0)
		{
			if(command.isIdle())
			{
				new Gate().awaitOpen(500L);
				continue;
			}
			// Each pass adds queue items still pending that are not yet selected; the lock keeps
			// the pending list steady while it is read.
			ArrayList newToDelete =
				new ArrayList(context.restoreSet.getSelectedSources());

			synchronized(command.pendingItems)
			{
				Iterator itr = command.pendingItems.iterator();

				while(itr.hasNext())
				{
					SourceItem item = (SourceItem)itr.next();

					if(!newToDelete.contains(item))
					{
						newToDelete.add(item);
					}
				}
			}

			context.restoreSet.setSelectedSources(newToDelete);

			BackupFileEntry2 file = command.next();

			// Skip if parents are skipped
			if(isSkippedPath(file.getPath()))
			{
				continue;
			}

			// Only with permission debugging on, for files and directory begin entries: writes a
			// .perms text file mirroring the entry path under the debug dir, replacing any earlier
			// one.
			if(JobContext.debugPermission && (file.isFile()
				|| (file.isDirectory() && file.isBegin())))
			{
				String debug = TempFileHelper.getOutputPath(file.getPath(), "", getPermsDebugPath());
				File debugFile;
				String debugParent = com.ixdaria.afc.util.FileOps.getParent(debug);
				com.ixdaria.afc.util.FileOps.ensureDir(new File(debugParent));
				if(file.isDirectory())
				{
					com.ixdaria.afc.util.FileOps.mkdir(new File(debug), false);
				}

				debug += ".perms";
				debugFile = new File(debug);
				if(debugFile.exists())
				{
					debugFile.delete();
				}

				BufferedWriter writer = null;
				try
				{
					writer = new BufferedWriter(new FileWriter(debugFile));
					String outputString = "Path =" + file.getPath()
						+ " Permission =" + file.getPermission()
						+ " Type =" + file.getType();
					writer.write(outputString);
				}
				catch(IOException ioe)
				{
					System.out.println("Cannot create debug file \""
						+ debugFile.getAbsolutePath() + "\"");
				}
				finally
				{
					if(writer != null)
					{
						writer.close();
					}
				}
			}

			if(debug)
				System.out.println("[RestoreFilesCmd.restoreFiles]"
					+ file.getTargetPath());

			// process the entry and all its present ancestors, if any
			List entries = new ArrayList(32);
			collectRestoreItems(file, entries);

			// Passed to each restorer as the previous output path and reset for every queue entry.
			String lastOutputPath = null;
			while(entries.size() > 0)
			{
				try
				{
					file = (BackupFileEntry2)entries.remove(0);
					String fullPath = getRestorePath(file);
					if(fullPath == null) continue;
					File finalOutputFile = null;

					// Both mail product types restore into a RestoreMail folder under the temp
					// dir, created on first use; only the MAPI type fixes the output to the
					// entry's last name inside it.
					if("Microsoft Exchange Mail".equals(context.restoreSet.getProductType()))
					{
						File tmpDir = new File(context.restoreSet.getTempDir(), "RestoreMail");
						if(!tmpDir.exists())
						{
							File dir = new File(tmpDir.getAbsolutePath());
							com.ixdaria.afc.util.FileOps.mkdirs(dir, true);
						}
						restoreDir = tmpDir.getAbsolutePath();
					}
					else if("Microsoft Exchange Mail (MAPI)".equals(context.restoreSet.getProductType()))
					{
						File tmpDir = new File(context.restoreSet.getTempDir(), "RestoreMail");
						if(!tmpDir.exists())
						{
							File dir = new File(tmpDir.getAbsolutePath());
							com.ixdaria.afc.util.FileOps.mkdirs(dir, true);
						}
						restoreDir = tmpDir.getAbsolutePath();

						String name = com.ixdaria.afc.util.FileOps.getName(file.getPath());
						finalOutputFile = new File(restoreDir, name);
					}
					else
					{
						if("Microsoft Exchange Server".equals(context.restoreSet.getProductType()))
						{
							if(MSExchangeBackupManager.isExchangeVSSType(context.restoreSet.getExchangeVersion()))
							{
								isExchange2003 = "".equals(context.restoreDir);
							}

							if(isExchange2003)
							{
								// Database entries then go under RestoreDatabase in the working
								// dir, with no system ID in their output paths.
								restoreDir = new File(context.restoreSet.getWorkingDir(), "RestoreDatabase").getAbsolutePath();

								if(MSExchangeBackupManager.isDatabaseType(file.getExtType()))
								{
									ExchangeServerHelper db = new ExchangeServerHelper(restoreDir, context.restoreSet, context.events, restoreDir);
									String dbpath = file.getPath();
									String sg = com.ixdaria.afc.util.FileOps.getParent(dbpath);
									String dbName = com.ixdaria.afc.util.FileOps.getName(dbpath);

									if(!db.isSingleStorageGroup())
									{
										sg = sg.substring(sg.indexOf("\\") + 1);
									}
								}

								context.systemId = "";
							}
						}

						// With no restore dir and a non-empty target path that differs from the
						// entry path, that target is used as it stands; otherwise the output is
						// built from target path, system ID and restore dir.
						if(("".equals(restoreDir))
							&& (!"".equals(fullPath))
							&& (!file.getPath().equals(fullPath)))
						{
							finalOutputFile = new File(fullPath);
						}
						else {
							finalOutputFile = TempFileHelper.getOutputFile(fullPath, context.systemId, restoreDir);
						}
					}

					String outputDirLocal = null;

					// When all versions are restored, the path first follows renamed directories,
					// and repeated entries of one path get a version suffix.
					if(context.isRestoreAllVersions())
					{
						finalOutputFile = resolveFile(file, finalOutputFile);
					}

					if(finalOutputFile == null)
						continue;

					outputDirLocal = finalOutputFile.getAbsolutePath();

					// System image outputs are flattened to the restore dir root and read from its
					// WindowsImageBackup folder.
					if(NameResolver.isSystemImage(context.backupSet.getProductType(), finalOutputFile))
					{
						finalOutputFile = new File(restoreDir, finalOutputFile.getName());
						outputDirLocal = new File(
							restoreDir, "WindowsImageBackup").getAbsolutePath();
					}

					// A caller passing a collection is left with the files that were not restored;
					// executeJob passes null.
					if(existingFiles != null)
					{
						existingFiles.remove(finalOutputFile.getAbsolutePath());
					}

					String path;

					IndexedSet setMap = null;
					IndexedSet attributeMap = null;

					// Permission sets are kept only for selected directories when permissions are
					// restored: the begin entry creates and registers one, the end entry removes
					// it and hands it to its restorer once.
					boolean appendSetMap = context.restorePermission && file.isDirectory()
						&& context.restoreSet.isSelectedPath(fullPath);

					// For attribute for directory.
					if(appendSetMap)
					{
						if(file.isBegin())
						{
							setMap = createCacheSet(file, finalOutputFile);

							dataSets.put(
								finalOutputFile.getPath(), setMap);
						}
						else
						{
							setMap = (IndexedSet)dataSets.remove(
								finalOutputFile.getPath());
						}
					}

					// Every entry looks up its parent's open set as its attribute set; it is null
					// when no set was opened for that parent.
					if(context.restorePermission)
					{
						path = finalOutputFile.getParent();
						attributeMap = (IndexedSet)dataSets.get(path);
					}

					TempFileHelper helper = createRestorer(
						file, finalOutputFile, outputDirLocal, attributeMap, setMap);
					helper.setPreviousPath(lastOutputPath);
					helper.restore();
					helper.finish();

					// Updated only after a successful restore, so a failed entry leaves the
					// previous value.
					lastOutputPath = finalOutputFile.getAbsolutePath();

				}
				catch(RestoreAbortException ie)
				{
					// Interrupted
					throw ie;
				}
				catch(Exception ex)
				{
					// A missing mailbox, inactive database or public folder, or unavailable
					// restore database adds the path to skippedPaths so entries beneath it are
					// skipped later; a missing server ends the restore; anything else goes to
					// handleException.
					if(ex instanceof MSExMessageExpt.UserNotFoundExpt)
					{
						String errMsg = messages.getMessage("MAIL_MAILBOX_NOT_AVAILABLE") + " - " + ex.getMessage();
						skippedPaths.add(file.getPath());
						context.events.error(errMsg);
						context.events.log(errMsg, "", -1);
					}
					else if(ex instanceof MSExMessageExpt.ServerNotFoundExpt)
					{
						throw ex;
					}
					else if(ex instanceof MSExMessageExpt.DatabaseNotActiveExpt)
					{
						String errMsg = messages.getMessage("DATABASE_NOT_ACTIVE",
							ex.getMessage(), SystemFlags.getHostName());
						skippedPaths.add(file.getPath());
						context.events.error(errMsg);
						context.events.log(errMsg, "", -1);
					}
					else if(ex instanceof MSExMessageExpt.PublicFolderNotActiveExpt)
					{
						String errMsg = messages.getMessage("PUBLIC_FOLDER_NOT_ACTIVE",
							ex.getMessage(), SystemFlags.getHostName());
						skippedPaths.add(file.getPath());
						context.events.error(errMsg);
						context.events.log(errMsg, "", -1);
					}
					else if(ex instanceof MSExMessageExpt.RestoreDatabaseNotAvailableExpt)
					{
						String errMsg = messages.getMessage("RESTORE_DATABASE_NOT_AVAILABLE",
							ex.getMessage());
						skippedPaths.add(file.getPath());
						context.events.warn(errMsg);
						context.events.log(errMsg, "", -1);
					}
					else
					{
						TempFileHelper.handleException(ex);
					}
				}
			}
		}

		if(isExchange2003 && "Microsoft Exchange Server".equals(context.restoreSet.getProductType()))
		{
			com.ixdaria.afc.util.FileOps.deleteDir(context.restoreSet.getWorkingDir());
		}

		// A system image path from the queue names a leftover output file that is deleted once the
		// loop ends.
		String name = NameResolver.getSystemImagePath(command, context.backupSet.getProductType());
		if(name != null)
		{
			TempFileHelper.getOutputFile(name, context.systemId, context.restoreDir).delete();
		}

		if("Microsoft Exchange Mail (MAPI)".equals(context.restoreSet.getProductType()))
		{
			// The restore map is cleared through a newly created manager rather than the one built
			// in the constructor.
			MAPIExMessageBackupManager tempManager =
				MAPIBackupManagerFactory.createBackupManager(
					context.userHome,
					context.backupSet.getExchangeVersion(),
					context.events);
			tempManager.clearRestoreMap();
		}
	}

	/**
	 * Adds the root-most unseen ancestor first and the entry last. The key joins path, version and
	 * begin flag, so "/r/d" version 2 at its begin entry becomes "/r/d2true", and the matching end
	 * entry gets a key of its own.
	 */
	private void collectRestoreItems(BackupFileEntry2 entry, List all)
	{
		BackupFileEntry2 parent = entry.getParent();
		if(parent != null)
		{
			// Add parent first, so that parents are processed before its children
			collectRestoreItems(parent, all);
		}

		IndexedSetKey key = new IndexedSetKey(entry.getPath() + entry.getVersion() + entry.isBegin());
		try
		{
			if(!fileCheckSet.contains(key))
			{
				all.add(entry);
				fileCheckSet.put(key, new IndexedSetValue(entry.getPath()));

				// Pre-increment gives 1024, 2048 and so on, where the low ten bits are zero, so a
				// commit follows every 1024 additions.
				if((++fileCount & 1023) == 0)
				{
					fileCheckSet.commit();
				}
			}
		}
		catch(Exception ig)
		{
		}
	}

	private void cleanup()
	{
		// Shut down here too so it happens even when prepare throws and executeJob's finally never
		// runs.
		context.shutdown();
		TempFileHelper helper = new TempFileHelper(context, null, null, null);

		try
		{
			helper.cleanupTempFiles();
		}
		catch(Exception ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			try
			{
				// Closed in an inner finally so it is closed even when temp file cleanup fails.
				fileCheckSet.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		treeLoader.close();

		// Reset log level
		context.events.setLogLevel(logLevel);
	}

	protected void initTreeLoader()
	{
		treeLoader = new RestoreLogWriter(
			context.backupSet.getId(), context.logDir, userConfig);

		treeLoader.open();
	}

	protected void reportStatus(String status)
	{
		String msg;

		// Error maps to an error event and level "erro"; warning, cancelled and aborted map to
		// warn events and level "warn"; any other status is looked up as its own message key and
		// sent as info. Every path ends with one log call passing 100, where other calls in this
		// class pass -1.
		if(context.statusError.equals(status))
		{
			msg = messages.getMessage(context.statusError);
			logLevel = "erro";
			context.events.error(msg);
		}
		else if(context.statusWarning.equals(status))
		{
			msg = messages.getMessage(context.statusWarning);
			logLevel = "warn";
			context.events.warn(msg);
		}
		else if(context.statusCancelled.equals(status))
		{
			msg = messages.getMessage(context.statusCancelled);
			logLevel = "warn";
			context.events.warn(msg);
		}
		else if(context.statusAborted.equals(status))
		{
			msg = messages.getMessage(context.statusAborted);
			logLevel = "warn";
			context.events.warn(msg);
		}
		else
		{
			msg = messages.getMessage(status);
			context.events.info(msg);
		}

		context.events.log(msg, "", 100);
	}

	protected TempFileHelper createRestorer(
		BackupFileEntry2 file, File destination, String srcPath,
		IndexedSet parentFileSet, IndexedSet selfFileSet)
	{
		TempFileHelper restorer = null;

		// The MAPI mail restorer and the system image restorer get no permission sets; only the
		// plain TempFileHelper receives the parent and own sets.
		if("Microsoft Exchange Mail (MAPI)".equals(product))
		{
			restorer = new MapiMailRestorer(
				context, file, destination, srcPath, mapiBackupManager);
		}
		else if(NameResolver.isSystemImage(product, destination))
		{
			restorer = new SystemImageRestorer(context, file, destination, srcPath);
		}
		else
		{
			restorer = new TempFileHelper(
				context, file, destination, srcPath,
				parentFileSet, selfFileSet);
		}

		return restorer;
	}

	// Hook for subclasses
	protected void prepare()
	{
	}

	// Hook for subclasses
	protected String getTreeName()
	{
		return "DownloadSetTree";
	}

	/**
	 * Example: "/r/a.txt" version 3 gives "/r/a_3.txt", and "/r/a" gives "/r/a_3". The dot is
	 * searched in the last name only, so "/r/v1.0/readme" gives "/r/v1.0/readme_3". Directories are
	 * recorded so their children follow the rename.
	 */
	private File makeVersionedFile(
		BackupFileEntry2 file, File originalFile)
	{
		String fileName = originalFile.getAbsolutePath();
		int dotPos = fileName.lastIndexOf(".");
		// A dot before the last separator belongs to a directory name; with no dot, lastIndexOf
		// gives -1, which stays negative. For example "/r/.cfg" version 3 gives "/r/_3.cfg".
		if(dotPos < fileName.lastIndexOf(File.separatorChar))
		{
			dotPos = -1;
		}

		String rootName = (dotPos < 0
			? fileName : fileName.substring(0, dotPos));
		String extension = (dotPos < 0
			? "" : fileName.substring(dotPos));
		String newFileName = rootName + "_" + file.getVersion()
			+ extension;

		// Follow any subsequent update to the directory, if exists
		if(file.isDirectory())
		{
			pathRemap.put(fileName, newFileName);
			lastRemapKey = fileName;
		}

		return new File(newFileName);
	}

	private IndexedSet createCacheSet(
		BackupFileEntry2 file, File destination)
	{
		// The set is named by the CRC32 of the destination's absolute path in hex, encoded with
		// the platform default charset, and stored in the working dir.
		CRC32 crc32 = new CRC32();
		crc32.update(destination.getAbsolutePath().getBytes());
		String id = Long.toHexString(crc32.getValue());

		return new IndexedSet(null, context.restoreSet.getWorkingDir(), id,
			IndexedSetKey.class, IndexedSetValue.class,
			true, true, "rw", 0x10000080,
			512, (short)128, 80, (byte)9, 12, 2, 50000, 25000);
	}

	/**
	 * The first entry of a path keeps its name, flushes the download tracker and becomes lastPath;
	 * later consecutive entries of that path get a suffix, except directory end entries, which
	 * reach the begin entry's name through remapPath. Example: "/r/a.txt" versions 1 then 2 give
	 * "/r/a.txt" and "/r/a_2.txt".
	 */
	private synchronized File resolveFile(BackupFileEntry2 node, File file)
	{
		file = remapPath(file);
		if(node.getPath().equals(lastPath))
		{
			if(!node.isDirectory() || node.isBegin())
			{
				file = makeVersionedFile(node, file);
			}
		}
		else
		{
			context.downloadTracker.flush();
			lastPath = node.getPath();
		}

		return file;
	}

	/**
	 * Tries the last used remap first, matched on the file's parent; on a miss that remap is
	 * dropped, then every remap is scanned by full path and the first match becomes the new last
	 * key. Example: with "/r/d" mapped to "/r/d_2", "/r/d/x.txt" becomes "/r/d_2/x.txt"; among
	 * overlapping keys HashMap order decides.
	 */
	private synchronized File remapPath(File file)
	{
		//follow any subsequent update
		if(lastRemapKey != null)
		{
			String lastRemapValue = (String)pathRemap.get(lastRemapKey);
			if(lastRemapValue != null)
			{
				if(isSameOrUnder(file.getParent(), lastRemapKey))
				{
					String destPath = file.getAbsolutePath();
					// Only the leading key is replaced.
					destPath = lastRemapValue + destPath.substring(lastRemapKey.length());
					file = new File(destPath);
					return (file);
				}
				else
				{
					pathRemap.remove(lastRemapKey);
					lastRemapKey = null;
				}
			}
		}
		//search existing remaps
		Iterator keys = pathRemap.entrySet().iterator();
		while(keys.hasNext())
		{
			Map.Entry remap = (Map.Entry)keys.next();
			String srcPath = (String)remap.getKey();
			if(isSameOrUnder(file.getAbsolutePath(), srcPath))
			{
				String dstPath = (String)remap.getValue();
				String destPath = file.getAbsolutePath();
				destPath = dstPath + destPath.substring(srcPath.length());
				file = new File(destPath);
				lastRemapKey = srcPath;
				break;
			}
		}
		return (file);
	}

	protected boolean canRestore(ChoiceItem itemQuery)
	{
		return hasIpcRequest(ipcThread, itemQuery) && isNotCdpType(itemQuery.getSystemId());
	}

	protected boolean isNotCdpType(String systemId)
	{
		return !"CDP".equals(systemId);
	}

	public final File getBackupSetIpcDir()
	{
		// Resolves to the IPC path under the user home with the backup set ID as last name.
		File dir =
			context.userHome.getHomeDir();
		dir = new File(dir, BACKUP_SET_IPC_DIR);
		dir = new File(dir, context.restoreSet.getBackupSetId());

		return dir;
	}

	private String getPermsDebugPath()
	{
		return
			context.restoreSet.getDebugDir() +
			File.separator +
			"debug-restorePermission";
	}

	/**
	 * Recursively flattens the selection: database-type items are kept when restorable, and any
	 * other item is listed through SourceListBuilder and expanded again.
	 */
	protected ArrayList expandItems(Collection selectedPaths)
		throws AccessException, AccessDeniedException,
		BackupException,
		UnsupportedEncodingException
	{
		ArrayList newToDelete = new ArrayList();

		Iterator itr = selectedPaths.iterator();
		while(itr.hasNext())
		{
			SourceItem item = (SourceItem)itr.next();
			if(MSExchangeBackupManager.isDatabaseType(item.getExtType()))
			{
				if(context.restoreSet.isRestorable(item))
				{
					newToDelete.add(item);
				}
			}
			else
			{
				newToDelete.addAll(expandItems(SourceListBuilder.list(userConfig,
					item.getFullPath(), item.getVirtualPath(),
					context.restoreSet.getBackupSetId(), context.restoreSet.getBackupSetName(), "")));
			}
		}

		return newToDelete;
	}

	/**
	 * Drops from the selected sources any database whose full path equals an upload path in the
	 * server's mailbox database list, reporting each as not active at info level.
	 */
	private void filterActiveDatabases()
	throws MSExchangeExpt.UnableToLoadLibrary,
		AccessException, AccessDeniedException, BackupException,
		UnsupportedEncodingException
	{
		ArrayList newToDelete = new ArrayList();

		ExchangeServerHelper exchangeServerManager =
			new ExchangeServerHelper("", context.restoreSet, context.events, "");

		ArrayList allDatabases = exchangeServerManager.getMailboxDatabases();

		ArrayList backupDatabases =
			expandItems((Collection)context.restoreSet.getSelectedSources());

		Iterator bdbs = backupDatabases.iterator();
		while(bdbs.hasNext())
		{
			SourceItem bdb = (SourceItem)bdbs.next();

			boolean isNotRestorable = false;

			Iterator adbs = allDatabases.iterator();
			while(adbs.hasNext())
			{
				MSExchangePSManager$MailboxDatabaseNode adb =
					(MSExchangePSManager$MailboxDatabaseNode)adbs.next();

				String name = adb.getUploadPath();

				if(bdb.getFullPath().equals(name))
				{
					isNotRestorable = true;
					break;
				}

			}

			if(isNotRestorable)
			{
				String dbName = bdb.getName();
				dbName = com.ixdaria.afc.util.FileOps.getName(dbName);

				String err = context.resources.getMessage(
					"DATABASE_NOT_ACTIVE",
					dbName, SystemFlags.getHostName());
				context.events.info(err);
			}
			else
			{
				newToDelete.add(bdb);
			}
		}

		context.restoreSet.setSelectedSources(newToDelete);
	}

	/**
	 * Matches a recorded skipped path itself or any path beneath it.
	 */
	private boolean isSkippedPath(String path)
	{
		for(Iterator paths = skippedPaths.iterator(); paths.hasNext();)
		{
			String skipped = (String)paths.next();
			if(isSameOrUnder(path, skipped))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches only on path boundaries: prefix "/r/a" matches "/r/a" and "/r/a/x" but not "/r/ab";
	 * a prefix ending in a separator matches anything that starts with it.
	 */
	private static boolean isSameOrUnder(String path, String prefix)
	{
		if(!path.startsWith(prefix)) return false;
		if(path.length() == prefix.length()) return true;
		char c = path.charAt(prefix.length());
		return c == '/' || c == '\\' || prefix.endsWith("/") || prefix.endsWith("\\");
	}

	/**
	 * Uses the same storage settings as createCacheSet, but names the set by the given id in the
	 * given dir.
	 */
	public static IndexedSet createFileSet(
		File parent, String id)
	{
		IndexedSet set = null;

		set = new IndexedSet(null, parent, id,
			IndexedSetKey.class, IndexedSetValue.class,
			true, true, "rw",
			0x10000080, 512, (short)128, 80, (byte)9, 12, 2, 50000, 25000);

		return set;
	}

}
