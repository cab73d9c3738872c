/*
 * Drives a file restore from a backup set. run attaches a RestoreEventListener, calls prepareJob
 * and executeRestore, and then, whatever happened, reports the outcome recorded in job.destPath
 * and closes the job and its reporter. executeRestore starts the RestoreTask on its own thread and
 * runs restoreFiles. restoreFiles takes file sets from a FileSetTreeDownloader, orders each one
 * with its ancestors, picks a target path and hands each node to a RestoreFileSet subclass chosen
 * by the backup set type. The RestoreTask in job is the shared state: listener events, the target
 * folder, status fields and the source all hang off it.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.vmware.VMwareLoadNativeLibraryException;
import com.ixdaria.obc.core.AppContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

public class RestoreFilesCmd extends BaseBackupTask implements RestoreSetConstants
{
	private static final String BACKUP_SET_PATH = "ipc" + File.separator + "BackupSet";

	protected String interruptMessage = resource.getMessage("USER_INTERRUPTED");

	protected RestoreTask job;
	protected JobReporter reporter;

	/**
	 * Open sync index databases keyed by target path. A start node adds its database here, a later
	 * node for the same path takes it out, and child nodes only look up their parent's entry.
	 */
	private HashMap wrappedFiles = new HashMap(4096);

	/**
	 * Level passed to listener.completed in finishJob. It stays info unless handleStatus sees an
	 * error, warning or stop outcome.
	 */
	protected String logLevel = "info";

	protected ExecutionContext options;
	
	/**
	 * Built during field initialisation with this. It only stores the reference and receives
	 * events only between addListener and removeListener in run.
	 */
	private EventListener eventListener = new RestoreEventListener(this);

	public RestoreFilesCmd(AppContext ctx, BackupSetConfig source, String destPath, String restorePath, ExecutionContext options, ProgressListener listener)
	{
		this(ctx, source, destPath, restorePath, null, options, listener);
	}

	public RestoreFilesCmd(AppContext ctx, BackupSetConfig source, String destPath, String restorePath, FileFilter status, ExecutionContext options, ProgressListener listener)
	{
		// Chains to the full constructor with no filter, not cancelled, and -1 for range start,
		// range end and retention limit.
		this(ctx, source, destPath, restorePath, status, false, -1, -1, -1, options, listener);
	}

	public RestoreFilesCmd(AppContext ctx, BackupSetConfig source, String destPath, String restorePath, FileFilter status, boolean cancelled, int rangeStart, int rangeOn, int retentionLimit, ExecutionContext options, ProgressListener listener)
	{
		super(ctx);

		this.options = options;

		job = new RestoreTask(ctx, source, destPath, new File(restorePath), source.getSettings(), options.getEncryptingKeyRequestController(), options.getAdvancedConfirmController(), options.getVmwareLoginDialogCtrl(), options.getVmwareManualShutdownDialogCtrl(), listener, options.getSkipPrompt());
		
		job.followLink = options.getFollowLink();
		
		job.verbose = options.getMarshalTargetPath();

		job.deleteForSync = options.getDeleteForSync();

		job.cancelled = cancelled;

		job.rangeStart = rangeStart;
		job.rangeEnd = rangeOn;
		job.limit = retentionLimit;
        job.status = status;

		// Must come after job is built, because the reporter takes its folder and name from
		// job.sessionMgr and job.optionName.
		initReporter();

		ProcessHelper.initialize();
	}

    public static boolean isRestoreDisabled()
    {
        // Always false; no setting is consulted.
        return false;
    }

	public void run()
	{
		// Attached before any work, so warn, error and stop events raised during the restore
		// update job.destPath.
		job.listener.addListener(eventListener);

		try
		{
			prepareJob();
			executeRestore();
		}
		catch(BackupSetException2 e)
		{
			job.listener.warn(e.getMessage());
			job.listener.log(e.getMessage(), "", -1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			job.listener.error(e.getMessage());
			job.listener.log(e.getMessage(), "", -1);
		}
		finally
		{
			// Runs before finishJob because it sets logLevel, which finishJob passes on to
			// listener.completed.
			handleStatus(job.destPath);
			finishJob();
			job.listener.removeListener(eventListener);
		}
	}

	public void setTargetFolder(File targetFolder)
	{
		job.restoreDir = targetFolder;
	}
	
	public void executeRestore() throws 
		MSExMessageExpt, MSVMExpt, VMwareLoadNativeLibraryException, BackupSetException2, HypervisorException
	{
		// From here on the RestoreTask runs on its own thread, and the restoreFiles loop polls the
		// loader and job.logger.getActiveCount to follow it. If anything after this throws, the
		// finally block still calls job.cleanup.
		new Thread(job, "RestoreOption").start();

		try
		{
			JobReporter.register(job.source.getId(), context);
			job.paused = false;
		    enableRestorePrivilegeIfNeeded();
		    
			job.listener.startRestore("");
			
			String version = AppConfig.PRODUCT_NAME + " (" + AppConfig.getVersion() + ")" ;
	        String brand   = context.isDirectConnection() ? "BS_GEN_START" : AppContext.getBranding().getStartMessageKey();
	        String msg     = resource.getMessage(brand, version, "6.3.0.0");
			job.listener.info(msg);
			job.listener.log(msg, "", -1);
			
			ArrayList<String> targetFiles = job.source.getSelectedFiles();
			// When exactly one file is selected, its path is kept in job.lastMessage, which
			// resolveRestorePath later receives for every node.
			if (targetFiles.size() == 1)
			{
				job.lastMessage = (String) targetFiles.get(0);
			}
					
			FileSetTreeDownloader loader = createFileSetLoader();
			try
			{
				job.logger.start(loader, "[RestoreFilesCmd.executeJob.DownloadFileSetTree]");

				// Starts with an empty link target and no meta file collection, so the metaFiles
				// step in restoreFiles is skipped.
				restoreFiles(loader, "", null);				
				
				job.listener.endRestore("");
			}
			finally
			{
				// Closes the loader's store even when the restore throws.
				loader.closeStore();
			}
		} 
		finally
		{
			job.cleanup();			
		}
	}

	protected FileSetTreeDownloader createFileSetLoader()
	{
		return new FileSetTreeDownloader(job, getTreeJobName());
	}

	protected void restoreFiles(FileSetTreeDownloader loader, String lastMessage, Collection metaFiles) throws 
		MSExMessageExpt, MSVMExpt, VMwareLoadNativeLibraryException, BackupSetException2, HypervisorException
	{
		// Set only for the server-database type, when its source is a system state and no target
		// folder was chosen. It routes the restore through a temporary RestoreDatabase folder and
		// triggers the database step after the loop.
		boolean isSysState = false;
		if ("Microsoft Exchange Mail".equals(job.source.getType()))
		{
			// Both mail source types restore into a RestoreMail folder under the set's restore
			// root, created with its parents if it does not exist.
			File restoreDir = new File(job.source.getRestoreRoot(), "RestoreMail");
			if (!restoreDir.exists())
			{
				FileOps.createDirectory(restoreDir,true);
			}
			setTargetFolder(restoreDir);
		}
		else
			if ("Microsoft Exchange Mail (MAPI)".equals(job.source.getType()))
			{
				File restoreDir = new File(job.source.getRestoreRoot(), "RestoreMail");
				if (!restoreDir.exists())
				{
					FileOps.createDirectory(restoreDir,true);
				}
				setTargetFolder(restoreDir);
			}
			else
				if ("Microsoft Exchange Server".equals(job.source.getType()))
				{
					if (ExchangeDatabaseRestore.isSystemState(job.source.getSourceType()))
					{
						isSysState = job.restoreDir.getPath().equals("");
					}
					if (isSysState)
					{
						setTargetFolder(new File(job.source.getTempDir(), "RestoreDatabase"));
						job.lastMessage = "";
					}
				}

		// With an explicit target folder and an interrupted loader, the path kept in
		// job.lastMessage is cleared, so target paths are resolved without it.
		if (!job.restoreDir.getPath().equals("") && loader.isInterrupted())
			job.lastMessage = "";

		// use the returned encryption key as password		
		Crypto cryptography = job.source.getCrypto();
		if (cryptography != null)
		{
			String key = cryptography.getPassword();
			job.pendingSet.setPassword(key);
		}
		
		// loop until loading is finished, the queue is drained and no job is active
		while(!loader.isFinished() || !loader.hasPendingFiles() || job.logger.getActiveCount() > 0)
		{
			// While the loader still has queued files, a pass only waits 500 ms and checks again.
			// A pass with nothing queued merges the names and restores the next file set.
			if (loader.hasPendingFiles())
			{
				new Sleeper().sleep(500L);
				continue;
			}
			
			// merge the names seen by the loader into the backup set's file list
			Set rsetSet = loader.seenNames;

			ArrayList currentSet = job.source.getFileNames();
			
			int setSize = rsetSet.size() + currentSet.size();
			// Union of the loader's seen names and the set's current names, sized at twice their
			// total: for 100 and 50 names it starts with room for 300. Duplicates collapse, and
			// the list is refilled from the set, so its former order is not kept.
			Set mergedSet = new HashSet(setSize<<1);
			mergedSet.addAll(rsetSet);
			mergedSet.addAll(currentSet);
			currentSet.clear();
			currentSet.addAll(mergedSet);
			job.source.setFileNames(currentSet);

			BackupInfo rset = loader.nextFileSet();
			if (debugRsetFiles) System.out.println("[RestoreFilesCmd.restoreFiles]" + rset.getPath());

			// generate restore path
			List orderedRset = new ArrayList(32);
			// Fills orderedRset root first, so parents are restored before their children.
			collectAncestors(rset, orderedRset);

			// Reset for each file set. After each node is restored it holds that node's target
			// path and becomes the next node's link target, so the first node gets null.
			lastMessage = null;
			while(orderedRset.size()>0)
			{
				BackupInfo orderedRset2 = (BackupInfo)orderedRset.remove(0);

				String newDest = null;		        
		        File dir = null;
				// When restoring to original locations, a node whose stored path differs from its
				// original path goes straight to the stored path. Otherwise resolveRestorePath
				// maps it under job.restoreDir.
				if ("".equals(job.restoreDir.getPath()) && !"".equals(orderedRset2.getPath()) && !orderedRset2.getOriginalPath().equals(orderedRset2.getPath()))
				{
					dir = new File(orderedRset2.getPath());
				}
				else
				{
				    dir = RestoreFileSet.resolveRestorePath(orderedRset2.getPath(), job.lastMessage, job.restoreDir);
				}		        
				
				String lastMessage2 = dir.getAbsolutePath();

				try
				{
					// in full restore mode, a target that is already taken is not overwritten;
					// a new file name is generated from the snapshot date time instead
					if (
							job.isFullRestore() &&
							FileOps.exists(dir) &&
							(orderedRset2.isVersioned() || StringUtil.hasText(orderedRset2.getVersionTag()))
					)
					{
						// generate new file name according timestamp
						dir = appendTimestamp(orderedRset2, dir);
					}

					// a system image backup is restored under the restore folder
					if (WindowsSystemBackup.isImageBackup(job.sessionMgr.getBackupSetType(), dir))
					{
						// An image backup keeps only its last name component under the restore
						// folder, and errors are reported against the WindowsImageBackup folder
						// there.
						dir = new File(job.restoreDir, dir.getName());
						lastMessage2 = new File(job.restoreDir, "WindowsImageBackup").getAbsolutePath();
					}
					// meta source?
					if (metaFiles != null)
					{
						// Marks this target as handled in the caller's collection. executeRestore
						// passes null, so this step is skipped there.
						metaFiles.remove(dir.getAbsolutePath());
					}

					BerkeleyIndexDatabase idb = null;
					BerkeleyIndexDatabase pdb = null;
					// sync the files according to the source flag
					boolean syncMode = (job.deleteForSync && orderedRset2.isSyncFlagged() && job.source.isSyncPath(orderedRset2.getPath()));					
					// A start node opens a new index database for its target and parks it in
					// wrappedFiles, and a later node for the same path removes and uses it.
					// Without sync mode, idb stays null.
					if (syncMode)
					{
						if (orderedRset2.isStart())
						{
							idb = createFileCheckpoint(orderedRset2, dir);
							wrappedFiles.put(dir.getPath(), idb);
						} else {
							idb = (BerkeleyIndexDatabase)wrappedFiles.remove(dir.getPath());
						}						
					}
					if (job.deleteForSync)
					{
						// The parent's database is looked up but left in the map, so every child
						// of that folder shares it. It is null when the parent has no entry.
						String parentPath = dir.getParent();
						pdb = (BerkeleyIndexDatabase)wrappedFiles.get(parentPath);
					}
					
					RestoreFileSet restoreTask = createRestoreItem(orderedRset2, dir, lastMessage2, pdb, idb);
					restoreTask.setLinkTarget(lastMessage);
					// From here on, error messages name the restore item's set name instead of the
					// target path.
					lastMessage2 = restoreTask.getSetName();
					restoreTask.restore();
					lastMessage = dir.getAbsolutePath();
				} 
				catch(BackupSetException2 e)
				{
					// Aborts the whole restore; run catches it and reports it as a warning.
					throw e;
				} 
				catch(Exception e)
				{
					// rethrowGzipError may end the restore by throwing. If it returns, the error
					// is logged with the item's name and the loop goes on to the next node.
					RestoreFileSet.rethrowGzipError(e);		

					e.printStackTrace();
					String errorMsg = resource.getMessage(job.errorKey, lastMessage2, e.getMessage());
					job.listener.error(errorMsg);
					job.listener.log(errorMsg, "", -1);
				}
			}			
		}
		
		// Restores the database from the temporary folder using the host home folder and logs a
		// failure instead of throwing. The temporary folder is deleted afterwards whatever
		// happens.
		if (isSysState && "Microsoft Exchange Server".equals(job.source.getType()))
		{
			try
			{
				ExchangeDatabaseRestore exchangeDbRestore = new ExchangeDatabaseRestore(job.restoreDir.getAbsolutePath(), job.source, job.listener);
				exchangeDbRestore.restoreDatabase(job.host.getHomeDir().getAbsolutePath());
			}
			catch (MSExchangeExpt e)
			{
				String msg = e.getMessage();
				job.listener.error(msg);
				job.listener.log(msg, "", -1);
			}				
			finally
			{
				FileOps.deleteAll(job.restoreDir.getAbsolutePath());
			}
		}

		String systemStateRootPath = WindowsSystemBackup.getSystemStateRoot(loader, job.sessionMgr.getBackupSetType());
		// if system state exists then delete the System State root path in the restored destination
		if (systemStateRootPath != null)
		{
			File restoredSystemStateDir = RestoreFileSet.resolveRestorePath(systemStateRootPath, job.lastMessage, job.restoreDir);
			// File.delete removes only a file or an empty directory; in any other case it returns
			// false without throwing.
			restoredSystemStateDir.delete();
		}				
	}
	
	/**
	 * Recurses to the root before adding, so a leaf C under B under A gives [A, B, C]. The
	 * recursion depth equals the depth of the leaf in the tree.
	 */
	private void collectAncestors(BackupInfo leaf, List ancestors)
	{
		BackupInfo parent = leaf.getParent();
		if (parent!=null)
			collectAncestors(parent, ancestors);
		ancestors.add(leaf);
	}

	/**
	 * Sends the completion event with the level chosen by handleStatus and stops the restore. The
	 * reporter is closed last, so a failure to stop can still be logged to it.
	 */
	private void finishJob()
	{
		job.cleanup();

		job.listener.completed(logLevel);

		RestoreFileSet task = new RestoreFileSet(job, null, null, null);
		try
		{
			task.stopRestore();
		}
		catch(IOException ioe)
		{
			String errmsg = ioe.getMessage();

			reporter.logError(errmsg);
		}

		reporter.close();
	}

	protected void initReporter()
	{
		reporter = new JobReporter(job.sessionMgr.getReportDir(), job.optionName, context);
		reporter.open();
	}

	/**
	 * Maps the outcome key to a listener call and a log level: error gives erro, and warning or
	 * stop gives warn. Any other value is looked up as a message key, shown as info, and leaves
	 * logLevel unchanged. The message is logged with 100 as its last value.
	 */
	protected void handleStatus(String status)
	{
		String msg = null;

		if (job.statusError.equals(status))
		{
			msg = resource.getMessage(job.statusError);
			logLevel = "erro";
			job.listener.error(msg);
		}
		else if (job.statusWarn.equals(status))
		{
			msg = resource.getMessage(job.statusWarn);
			logLevel = "warn";
			job.listener.warn(msg);
		}
		else if (job.statusStop.equals(status))
		{
			msg = resource.getMessage(job.statusStop);
			logLevel = "warn";
			job.listener.warn(msg);
		}
		else
		{
			msg = resource.getMessage(status);
			job.listener.info(msg);
		}

		job.listener.log(msg, "", 100);
	}

	protected RestoreFileSet createRestoreItem(BackupInfo rset, File dir, String lastMessage, BerkeleyIndexDatabase pdb, BerkeleyIndexDatabase idb)
		throws MSExMessageExpt 
	{
		// The set type picks the restore class. Only the generic RestoreFileSet receives the
		// parent and own sync index databases.
		RestoreFileSet restoreTask;

		String type = job.source.getType();
		if ("Microsoft Exchange Mail".equals(type))
		{
			restoreTask = new FileRestoreTask(job, rset, dir, lastMessage);
		} 
		else if ("Microsoft Exchange Mail (MAPI)".equals(type))
		{
			restoreTask = new RestoreMapiMail(job, rset, dir, lastMessage);
		} 
		else if (WindowsSystemBackup.isImageBackup(type, dir))
		{
			restoreTask = new RestoreUntarTask(job, rset, dir, lastMessage);
		}
		else
		{
			restoreTask = new RestoreFileSet(job, rset, dir, lastMessage, pdb, idb);
		}

		return restoreTask;
	}

	protected void prepareJob()
	{
	}

	protected String getTreeJobName()
	{
		return "DownloadSetTree";
	}

	/**
	 * Inserts the snapshot time before the extension. With / as separator, /r/data/report.txt
	 * becomes /r/data/report_ followed by the time formatted as yyyy-MM-dd-HH-mm-ss, then .txt. A
	 * dot before the last separator, as in /r/v1.d/notes, is not an extension, so the time goes at
	 * the end. The timestamp string is read as epoch milliseconds; a non-numeric value throws
	 * NumberFormatException, which restoreFiles logs as an item error.
	 */
	private File appendTimestamp(BackupInfo orderedRset2, File dir)
	{
		String path = dir.getAbsolutePath();
		int sepIndex = path.lastIndexOf(".");
		if (sepIndex < path.lastIndexOf(File.separatorChar)) sepIndex = -1;
		
		String basename = sepIndex<0?path:path.substring(0, sepIndex);
		String extname = sepIndex<0?"":path.substring(sepIndex);		
		
		String prefix = basename + "_";
		long timestamp = (Long.parseLong(orderedRset2.getTimestamp()));
		String str = DateFormatter.format(new Date(timestamp), "yyyy-MM-dd-HH-mm-ss");
		prefix += str;
          
		String finalPath = prefix + extname;
        File finalDir = new File(finalPath);
				
		return finalDir;
	}
	
	/**
	 * Creates an index database for a restore target
	 */
	private BerkeleyIndexDatabase createFileCheckpoint(BackupInfo orderedRset2, File targetFile)
	{
		String targetFilePath = targetFile.getAbsolutePath();

		// the index file is named by the CRC32 checksum of the target path
		CRC32 hashFunc = new CRC32();
		hashFunc.update(targetFilePath.getBytes());
		// The name is the CRC32 of the path bytes in the platform charset, written as lowercase
		// hex without leading zeros, so equal paths map to the same database name in the temp
		// folder.
		String hashName = Long.toHexString(hashFunc.getValue());

		File restoreDir = job.source.getTempDir();

		// The key and record classes are loaded once and cached in the static fields below. A
		// missing class surfaces as NoClassDefFoundError from loadClass.
		if (fileKeyClass == null) fileKeyClass = RestoreFilesCmd.loadClass("com.ixdaria.obc.dN");
		if (fileRecordClass == null) fileRecordClass = RestoreFilesCmd.loadClass("com.ixdaria.obc.dO");
		
		BerkeleyIndexDatabase iDb = new BerkeleyIndexDatabase(null, restoreDir, hashName, fileKeyClass, fileRecordClass,
								true, true, "rw", 0x10000080, 512, (short)128, 80, (byte)9, 12, 12, 50000, 25000);

		return iDb;		
	}
	
    static Class fileKeyClass; 
    static Class fileRecordClass;
	

	/**
	 * Wraps ClassNotFoundException in NoClassDefFoundError with the original as its cause, so
	 * callers need not declare a checked exception.
	 */
	static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException x)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x);
        }
    }
}
