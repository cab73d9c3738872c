/*
 * Restores the entries of a backup set, given as a tree of BackupJob3 nodes, to local files
 * (restoreAndRemove through restoreNodes), to Exchange messages (restoreMsExchange) or to MAPI
 * mail folders (restoreMapiMail). Each walk recurses through folder nodes; for every file node it
 * splits the version list into full and delta entries and checks the chain with isDeltaValid. It
 * then either lets FullRestoreTask write the target or lets DeltaRestoreTask fill two temp files
 * that DeltaFileWriter merges. Counters, remainingSize, the abort flag and the remembered dialog
 * answers are instance state that other classes reach through the static accessors at the end. The
 * constructor registers listeners that only cleanup removes again.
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
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

public class RestoreCommand
{
	/**
	 * Loaded once when the class initialises and shared by every instance; other classes reach it
	 * through getObcRes.
	 */
	private static final ObcRes resources = AppContext.getResources();

    protected final String incorrectKeyMessage = resources.getString("RESTORER_INCORRECT_KEY");

    /**
     * Text of every CancelException raised here, whether it comes from the abort flag or from a
     * cancel answer in a dialog.
     */
    protected final String interruptedMessage = resources.getString("USER_INTERRUPTED");

    /**
     * Logged and shown just before DeltaFileWriter merges the downloaded temp files into the
     * target.
     */
    protected final String mergeRestoreMessage = resources.getString("MERGE_RESTORE_FILE");

    private Comparator comparator = new RestoreFileComparator(this);

    /**
     * True only when none of the Mac, Windows and other-OS flags is set.
     */
    protected static boolean plainOs = (!Platform.IS_MAC && !Platform.IS_WINDOWS && !Platform.IS_OTHER_OS);

    /**
     * The os.version test is a string comparison, so "10.4.11" passes because '4' sorts after '2',
     * while "10.15.7" fails it because '1' sorts before '2'; the regex accepts versions of the
     * form 10.1x for that reason, and "11.0" passes the comparison directly. Static initialisers
     * run in textual order, so this field must stay above the static block that reads it.
     */
    protected static boolean isMacOsTen2Plus = Platform.IS_MAC && (System.getProperty("os.version").compareTo("10.2") >= 0 || System.getProperty("os.version").matches("10\\.1\\d.*"));

    /**
     * Holds a resource key, not display text; it starts as the success key and can be replaced
     * through setStopMessage.
     */
    public String stopMessage = "RESTORE_STOP_SUCCESS";

    /**
     * Added to the reporter in the constructor and removed only in cleanup.
     */
    private RestoreReportListener listener = new RestoreReportListener(this, null);

    /**
     * Backup-side folder the user picked; getTargetFile strips it from each backup path to build
     * the local one, and an empty string means nothing was picked.
     */
    protected String selectedDir;

    /**
     * An empty path means restore to the original locations: getTargetFile then returns backup
     * paths unchanged, withinRestoreDir skips its check and confirmDeleteForSync consults the
     * backup set before deleting.
     */
    protected File restoreToDir;

    protected RestoreReporter reporter;

    private String password;

	private InputDialog inputDialog;

	private ConfirmDialog confirmDialog;

    private AppContext session;

    private String backupSetName;

    private String sourceName;

    /**
     * Supplies the backup set settings used for the encryption, tar and temp-file decisions, and
     * the set name that checkDeletable looks up.
     */
    private JobConfig options;

    protected String currentPath;

	/**
	 * Set from outside through setAbortedFlag; every loop here checks it before each node or
	 * version entry and throws CancelException with interruptedMessage once it is true.
	 */
	private boolean aborted = false;

	/**
	 * When true, applyPermissions runs on every platform instead of only on Mac, and a file whose
	 * time matches is not skipped outright when it carries a permission string; its permissions
	 * are compared instead.
	 */
	private boolean forceRestore;

	/**
	 * Reset to the root's total size at the start of every restore call, recursive ones included,
	 * and reduced by the size of each skipped entry; listeners read it through getRemainingSize.
	 */
	private long remainingSize = 0;

	private long lastProgressTime = 0;

	/**
	 * Raised once per restored file, and in restoreMapiMail also once per folder node; read
	 * through getRestoredCount.
	 */
	private int restoredCount = 0;

	private long startTime = 0;

	/**
	 * Raised for entries skipped because they already matched, were declined at the overwrite
	 * prompt or already existed in the mail store.
	 */
	private int skippedCount = 0;

	/**
	 * Replaced with a fresh EventDispatcher before each delta restore and handed to both
	 * DeltaRestoreTask and DeltaFileWriter; getTempStore returns the latest one.
	 */
	private EventDispatcher tempStore = null;

	/**
	 * At most one of these three native helpers is created, by the static block according to
	 * platform; each stays null when its construction throws, and the code below tests for null
	 * before using one.
	 */
	private static WindowsUtil windowsUtil = null;

    private static NixUtil nixUtil = null;

    private static MacUtil macUtil = null;

    /**
     * Passed to WindowsUtil when a security descriptor is read; stateListener is registered on it
     * in the constructor.
     */
    private ListenerRegistry stateNotifier = new ListenerRegistry();

    private NotifierListener stateListener = new RestoreStateListener(this);

    /**
     * When true, promptKeyType answers skip-all without opening the input dialog.
     */
    protected boolean skipAll = false;

    /**
     * In sync mode each restored folder also deletes, after confirmation, local entries that have
     * no counterpart among its backed-up children.
     */
    protected boolean syncMode = true;

    /**
     * Touched only through the static setProgress and getProgress accessors below, as is
     * progressBytes.
     */
    private float progress = 0.0f;

    private long progressBytes = 0;

    /**
     * Last answer from the overwrite dialog, -1 before the first prompt. Only 2 and 4 are honoured
     * on later calls without prompting: 2 overwrites and 4 skips every further conflict, while an
     * answer of 1 or 3 covers one file only.
     */
    public int overwriteAnswer = -1;

    /**
     * Same scheme as overwriteAnswer for sync deletions of paths that may be deleted;
     * deleteSyncAnswer plays that role for paths confirmDeleteForSync finds outside the backup
     * set, so the two remembered choices never mix.
     */
    public int deleteAnswer = -1;

    public int deleteSyncAnswer = -1;

    /**
     * Gate for the Windows branch of applyPermissions, fixed when the class loads.
     */
    private static final boolean permissionsEnabled;
    
    /**
     * Picks the native helper once per class load: Windows with native support first, then Mac
     * 10.2 or later, then any platform not flagged as other OS, which also takes in Macs below
     * 10.2. Throwable is caught so that a failing helper leaves its field null instead of failing
     * class initialisation; the stack trace is printed only when BackupLogger.DEBUG is set.
     */
    static 
    {
        if(Platform.IS_WINDOWS)
        {
            if(Platform.HAS_WINDOWS_NATIVE)
            {
                try
                {
                    windowsUtil = new WindowsUtil();
                }
                catch(Throwable e)
                {
                    if(BackupLogger.DEBUG)
                        e.printStackTrace();
                }

            }
        }
        else if(isMacOsTen2Plus)
        {
            try
            {
                macUtil = new MacUtil();
            }
            catch(Throwable e)
            {
                if(BackupLogger.DEBUG)
                    e.printStackTrace();
            }
        }
        else if(!Platform.IS_OTHER_OS)
        {
            try
            {
                // A shared singleton from NixUtil, whereas the Windows and Mac helpers are new
                // instances.
                nixUtil = NixUtil.getInstance();
            }
            catch(Throwable e)
            {
                if(BackupLogger.DEBUG)
                    e.printStackTrace();
            }
        }

        permissionsEnabled = Platform.SUPPORT_WINDOWS_PERMISSION;
    }


    /**
     * Stores the collaborators, zeroes the static RestoreCounter shared by all instances, records
     * startTime for getStartTime and registers both listeners, which stay registered until cleanup
     * runs.
     */
    public RestoreCommand(AppContext session, String backupSetName, String sourceName, JobConfig options, String currentPath, String selectedDir, File restoreToDir, RestoreReporter reporter, InputDialog inputDialog, ConfirmDialog confirmDialog, String password, boolean forceRestore, boolean skipAll, boolean syncMode)
    {
        this.session = session;
        this.backupSetName = backupSetName;
        this.sourceName = sourceName;
        this.currentPath = currentPath;
        this.selectedDir = selectedDir;
        this.restoreToDir = restoreToDir;
        this.reporter = reporter;
        this.inputDialog = inputDialog;
		this.confirmDialog = confirmDialog;
        this.password = password;
        resetCounter();
		startTime = System.currentTimeMillis();
        this.forceRestore = forceRestore;
        this.skipAll = skipAll;
        this.syncMode = syncMode;
        this.options = options;

        // register report listener
        reporter.addListener(listener);

        // register state listener
        stateNotifier.addListener(stateListener);
    }

    /**
     * Restores the whole tree with a null sync list, so the root's own entries are not tracked by
     * any parent list, then deletes the temp file that RestoreUtil names for this root, mapped to
     * its local place by getTargetFile; a null name skips the deletion and the delete result is
     * not checked.
     */
    public final void restoreAndRemove(BackupJob3 root) throws CancelException
    {
        restoreNodes(root, null);

        String sFileName = RestoreUtil.getTempFileName(root, options.getBackupSetSettings());
        if(sFileName != null)
        {
            File fToRemove = getTargetFile(sFileName);
            fToRemove.delete();
        }
    }

    /**
	 * A recursive method to restore all files from backup destination to local
	 * @param root source folder node
	 * @throws CancelException exception thrown when the restore is cancelled
	 */
    private final void restoreNodes(BackupJob3 root, Collection syncListFiles) throws CancelException
    {
		// Overwritten on every call, including the recursive calls made for subfolders.
		this.remainingSize = root.getTotalSize();
        // Each element must be a MailRestoreNode; a failed cast is caught by the generic handler
        // below, logged, and the loop moves on to the next element.
        Iterator iterator = root.getNodeIterator();

        MailRestoreNode mailNode = null;
        while(iterator.hasNext())
        {
			try
			{
				if (aborted)
					throw new CancelException(interruptedMessage);

				mailNode = (MailRestoreNode) iterator.next();

				// create target directory
				File targetFile = getTargetFile(mailNode.getPath());
				File parentFile = targetFile.getParentFile();

				// Removing this node's absolute path from the parent's list marks it as present in
				// the backup, so the parent's sync pass leaves it alone; the match is on the exact
				// absolute-path string.
				if (syncListFiles != null)
					syncListFiles.remove(targetFile.getAbsolutePath());

				if("T".equals(mailNode.getDirectoryFlag()))
				{
					Collection syncList = null;
					// The local listing is taken before any child is restored, so it holds only
					// entries that existed beforehand; a listing error is swallowed and keeps
					// whatever was collected up to that point.
					if(syncMode)
					{
						syncList = new LinkedList();

						if(FileUtil.exists(targetFile))
						{
							// local entries still listed after the restore are deleted for sync
							try
							{
								FolderIterator fi = FolderIterator.getInstance(targetFile.getAbsolutePath(), session.getIteratorOptions());
								while(fi.hasNext())
								{
									String filename = (String) fi.next();
									File f = new File(targetFile, filename);
									String pathname = f.getAbsolutePath();
									syncList.add(pathname);
								}
							}
							catch(Exception e)
							{
							}
						}
					}

					// The missing-folder test runs inside the child loop, so the folder is
					// created, and its time set from that child's last-modified value, while the
					// first child is processed; a folder node without children creates nothing
					// here. A non-numeric last-modified value throws NumberFormatException, which
					// the outer handler logs.
					ArrayList at = mailNode.getChildren();
					for(int i = 0; i < at.size(); i++)
					{
						if (aborted)
							throw new CancelException(interruptedMessage);
						BackupFileInfo child = (BackupFileInfo) at.get(i);
						// if directory
						if(!FileUtil.exists(targetFile))
						{
							reporter.logMessage(resources.format("RESTORE_MGR_CREATE_DIR", targetFile.getAbsolutePath()));
							reporter.showMessage(resources.format("BS_GENERAL_MSG_WITH_SYMBOL", resources.getString("BS_RESTORE_FILE")), targetFile.getAbsolutePath(), 0);
							BackupLogger.log("RestoreCmd", "createDir mkdirs", targetFile.getAbsolutePath());
							FileUtil.mkdirs(targetFile, true);

							setLastModified(targetFile, Long.parseLong(child.getLastModified()));
						}

						// Each child becomes the root of a fresh BackupJob3 on the same source and
						// snapshot, and receives this folder's sync list so that it can strike its
						// own path from it.
						BackupJob3 nextRoot = new BackupJob3(root.getBackupSource(), child.getPath(), reporter, root.getSnapshot());
						restoreNodes(nextRoot, syncList);

						// A child's permissions are applied only after its whole subtree has been
						// restored; the size passed is this folder node's size and the folder flag
						// comes from this folder's target.
						if(child.getPermission() != null && !("").equals(child.getPermission()))
						{
							PermissionRequest request = new PermissionRequest(child.getPath(), getTargetFile(child.getPath()).getAbsolutePath(), child.getPermission());
							applyPermissions(request, false, mailNode.getSize(), false, FileUtil.isDirectory(targetFile));
						}
					}

					// Whatever is still in syncList exists locally but matched no child. For each
					// entry a backup-side path is built for the prompt: node path "/data/docs" and
					// local entry "old.txt" give "/data/docs/old.txt" where the separator is "/".
					if(syncMode)
					{
						Iterator sl = syncList.iterator();
						while(sl.hasNext())
						{
							String s = (String) sl.next();
							File f = new File(s);
							String sf = mailNode.getPath();
							if(!sf.endsWith(File.separator))
							{
								sf = sf + File.separator;
							}
							sf = sf + f.getName();
							if(f.isFile())
							{
								deleteSyncFile(f, sf);
							}
							else if(f.isDirectory())
							{
								deleteSyncDir(f, sf);
							}
						}
					}
                }
                else 
                // this is file
                {
					reporter.logMessage(resources.format("RESTORE_MGR_DOWNLOADING", targetFile.getAbsolutePath(), ByteUtil2.formatSize(mailNode.getSize())));
					reporter.showMessage(resources.format("BS_GENERAL_MSG_WITH_SYMBOL", resources.getString("BS_RESTORE_FILE")), targetFile.getAbsolutePath(), 0);

					// Both times become long values and then Date values: a value above
					// 19700000000000000L is read as the digits of yyyyMMddHHmmssSSS, a smaller one
					// as epoch milliseconds, whose 13 digits stay far below that threshold.
					String sytn = String.valueOf(FileUtil.getLastModified(targetFile));
					long ytn = Long.parseLong(sytn);
					String sytr = String.valueOf(mailNode.getTimestamp());
					long ytr = Long.parseLong(sytr);

					Date localTimeStamp = new Date(ytr);
					if (ytr > 19700000000000000L)
						localTimeStamp = DateFormatter.parse(sytr, "yyyyMMddHHmmssSSS");

					Date localModifyDate = new Date(ytn);
					if (ytn > 19700000000000000L)
						localModifyDate = DateFormatter.parse(sytn, "yyyyMMddHHmmssSSS");

					// For an existing target there are three outcomes: equal times skip the file,
					// or go on to a permission check when a permission string exists and the
					// platform is Mac 10.2 or later or forceRestore is set; differing times on a
					// regular file lead to the overwrite prompt; any other case, such as a target
					// that is a folder, only applies permissions.
					if (FileUtil.exists(targetFile))
					{
						if (!"T".equals(mailNode.getDirectoryFlag()))
						{
							String sPermission = mailNode.getPermission();
							// if modify date is same
							if (localModifyDate.getTime() == localTimeStamp.getTime())
							{
								if ((sPermission == null || "".equals(sPermission) || (!isMacOsTen2Plus && !forceRestore)))
								{
									String sMessage = resources.format("ONLINE_RESTORE_CMD_SAME_FILE_MSG", targetFile.getAbsolutePath());

									reporter.logMessage(sMessage);
									reporter.showMessage(sMessage, "", -1);
									// A skipped file still counts towards progress: its size
									// leaves remainingSize and it is counted as skipped.
									remainingSize -= mailNode.getSize();
									skippedCount++;
                                    reporter.updateProgress(new Long(-1));
									continue;
								}
							} // local file differs
							else if (FileUtil.isFile(targetFile))
							{
								// ask is if we should overwrite this.
								if (confirmOverwrite(targetFile.getAbsolutePath(), mailNode.getSize()))
								{
									restoreDelta(mailNode, targetFile, localTimeStamp);
								}
								// The loop continues whatever the answer: restoreDelta applies
								// permissions itself when the file is overwritten, so the shared
								// permission step below must not run a second time.
								continue;
							}

							// to apply permission
							PermissionRequest req = new PermissionRequest(mailNode.getPath(), getTargetFile(mailNode.getPath()).getAbsolutePath(), sPermission);
							// isNew and needForkSize are both true, so an unchanged file is
							// reported as the same file, and on Windows applyPermissions also
							// updates the progress counters for it.
							applyPermissions(req, true, mailNode.getSize(), true, FileUtil.isDirectory(targetFile));
						}
						else
						{
							// to apply permission
							PermissionRequest req = new PermissionRequest(mailNode.getPath(), getTargetFile(mailNode.getPath()).getAbsolutePath(), mailNode.getPermission());
							applyPermissions(req, true, mailNode.getSize(), false, FileUtil.isDirectory(targetFile));
						}
					}
					else
					{
						restoreDelta(mailNode, targetFile, localTimeStamp); // normal restore process
					}

                    // a tar restore leaves the parent folder to be removed
                    if(RestoreUtil.isTarRestore(options.getBackupSetSettings(), targetFile))
                    {
                        File parentDir = targetFile.getParentFile();
                        parentDir.delete();
                    }
                }
            }
            catch(DeltaCorruptException e)
			{
				reporter.logWarning(e.getMessage());
				reporter.showMessage(e.getMessage(), "", -1);
            }
			catch(CancelException e)
			{
				// re-throw exception back to caller
				throw e;
			}
            catch(Exception e)
			{
				reporter.logError(e.getMessage());
            }
        }
    }

	/**
	 * Deletes one local entry once confirmDeleteForSync agrees; an IOException from the delete is
	 * reported and swallowed, while a CancelException from the prompt propagates and ends the
	 * restore.
	 */
	private final void deleteSyncFile(File f, String sf) throws CancelException
	{
		if(!syncMode)
			return;
		try
		{
			if(confirmDeleteForSync(f.getAbsolutePath(), sf))
			{
				FileUtil.delete(f);
			}
		}
		catch(IOException e)
		{
			reporter.logMessage("fail to delete (for sync) " + e.getMessage());
			reporter.showMessage("fail to delete (for sync)", e.getMessage(), -1);
		}
	}

	/**
	 * Depth first: children are handled before the folder, so the folder is already empty when it
	 * is offered for deletion if every child was removed. Every prompt inside uses sd, the
	 * folder's backup-side path, not the child's own path.
	 */
	private final void deleteSyncDir(File d, String sd) throws CancelException
	{
		if(!syncMode)
			return;
		FolderIterator fi = FolderIterator.getInstance(d.getAbsolutePath(), session.getIteratorOptions());
		while(fi.hasNext())
		{
			String filename = (String) fi.next();
			File f = new File(d, filename);
			if(FileUtil.isFile(f))
			{
				deleteSyncFile(f, sd);
			}
			else if(FileUtil.isDirectory(f))
			{
				deleteSyncDir(f, sd);
			}
		}
		deleteSyncFile(d, sd);
	}

	public final void restoreDelta(MailRestoreNode mailNode, File targetFile, Date localTimeStamp)
	{
		// Restores one file from its version chain and then applies its stored permissions. The
		// chain must pass isDeltaValid and hold at least one full entry; with delta entries
		// DeltaRestoreTask fills two temp files that DeltaFileWriter merges, otherwise
		// FullRestoreTask writes the target directly. Corrupt chains and most errors end only this
		// file after being reported, while a CancelException reaches the caller. restoredCount
		// rises only when the end of the method is reached.
		try
		{
			// When the set requires encryption the data goes to the encrypted file name instead,
			// and the merge, time stamp, fork and folder checks below use that name; the
			// permission request still maps the backup path through getTargetFile.
			boolean needEncrypt = FileEncryptionUtil.isEncryptionRequired(options.getBackupSetSettings(), targetFile);
			if(needEncrypt)
				targetFile = FileEncryptionUtil.getEncryptedFile(targetFile);

			ArrayList deltaFiles = new ArrayList();
			ArrayList fullFiles = new ArrayList();
			ArrayList enDelta = mailNode.getVersionList();

			File parentFolder = targetFile.getParentFile();
			reporter.setFileSize(new Long(mailNode.getSize()));

			// check if restore has file beside Current Folder
			if(!isDeltaValid(enDelta))
			{
				reporter.logError(resources.getString("DELTA_CORRUPT"));
				reporter.showMessage(resources.getString("DELTA_CORRUPT"), targetFile.getAbsolutePath(), -1);
				return; // just skip this file, no need to be fatal
			}

			// Entries typed "D" or "I" are deltas and every other type counts as full, so a chain
			// typed other, "D", "I" yields one full and two delta entries, while a chain of only
			// "D" and "I" entries is rejected just below.
			for(int j = 0; j < enDelta.size(); j++)
			{
				if(aborted)
					throw new CancelException(interruptedMessage);

				BackupFileInfo f = (BackupFileInfo) enDelta.get(j);

				if("D".equals(f.getDeltaType()) || "I".equals(f.getDeltaType()))
					deltaFiles.add(f);
				else
					fullFiles.add(f);
			}
			if(fullFiles.size() == 0)
			{
				reporter.logError(resources.getString("DELTA_CORRUPT"));
				reporter.showMessage(resources.getString("DELTA_CORRUPT"), targetFile.getAbsolutePath(), -1);
				return; // skip this file and let the caller to continue rest
			}

			DeltaFileWriter dfw = null;
			RestoreTask restoreCmd = null;
            try
			{
                RandomAccessBuffer randomAccessBuffer = null;
				if(deltaFiles.size() != 0)
				{
					// Each delta restore gets its own dispatcher, shared by the download task and
					// the merge writer and left in the field for getTempStore.
					tempStore = new EventDispatcher();
					// Both temp files sit in the target's parent folder under fixed names and are
					// deleted in the finally block whatever the outcome.
					File temp1 = new File(parentFolder, "_restoreDelta.tmp");
					File temp2 = new File(parentFolder, "_restoreFull.tmp");
					try
					{
						BackupLogger.log("Restorecmd", backupSetName);
						restoreCmd = new DeltaRestoreTask(session, backupSetName, sourceName, options, deltaFiles, fullFiles, parentFolder, temp1, temp2, reporter, password, this, tempStore);
						restoreCmd.execute();

						if(aborted)
							throw new CancelException(interruptedMessage);

						reporter.logMessage(mergeRestoreMessage);
						reporter.showMessage(mergeRestoreMessage, targetFile.getAbsolutePath(), -1);

                        // The buffer holds the delta temp file open; each branch closes it and
                        // sets it to null before the finally block deletes the temp files, so the
                        // finally block closes it only on error paths.
                        randomAccessBuffer = new RandomAccessBuffer(temp1, "r", 15, 33554432);
                        dfw = new DeltaFileWriter(temp2, randomAccessBuffer, tempStore);

                        // A normal restore writes the merged data straight to the target and gives
                        // it the backup time stamp; a tar restore streams the data into an
                        // unpacker instead.
                        if(!RestoreUtil.isTarRestore(options.getBackupSetSettings(), targetFile))
						{
                            dfw.writeTo(targetFile);
                            restoreCmd.setLastModified(targetFile, localTimeStamp.getTime());
							// a tiny delay just to let user see
							try
							{
								Thread.currentThread();
								Thread.sleep(2000);
							}
							catch(Exception e)
							{}

							// release lock
							try
							{
                                randomAccessBuffer.close();
                                randomAccessBuffer = null;
							}
							catch(IOException e)
							{}
						}
						else
						{
							// Tar restores pipe the merged data into an UntarTask: a PipeFeeder
							// thread writes DeltaFileWriter's output into dos while the UntarTask
							// thread reads sis. Two threads are needed because a piped stream
							// blocks once its buffer is full, so one thread writing and reading
							// both ends would stall.
							PipedInputStream sis = null;
							PipedOutputStream dos = null;
                            final int N_BUFFER_LEN = 4 * 1024;
                            UntarTask newTask = null;
                            Thread newThread = null;
                            final String TEMP_FILE = "_restore.tmp";
                            Class partypes[] = new Class[] { Integer.TYPE };
                            try
                            {
                                // The PipedInputStream(int) constructor is called reflectively
                                // with a 4 KiB buffer; on a runtime without it, or on any other
                                // reflection failure, the default-size constructor is used. The
                                // Class object is cached in classCache after the first lookup.
                                sis = (PipedInputStream) (classCache == null ? (classCache = loadClass("java.io.PipedInputStream")) : classCache).getConstructor(partypes).newInstance(new Integer(N_BUFFER_LEN));
                            }
                            catch(NoSuchMethodException nsme)
                            {
                                sis = new PipedInputStream();
                            }
                            catch(SecurityException se)
                            {
                                sis = new PipedInputStream();
                            }
                            catch(InstantiationException ine)
                            {
                                sis = new PipedInputStream();
                            }
                            catch(IllegalAccessException iae)
                            {
                                sis = new PipedInputStream();
                            }
                            catch(IllegalArgumentException iae)
                            {
                                sis = new PipedInputStream();
                            }
                            catch(InvocationTargetException ite)
                            {
                                sis = new PipedInputStream();
                            }
                            dos = new PipedOutputStream(sis);
                            // A null destination throws, and the catch below reports it as an
                            // error for this node.
                            final File targetDir = RestoreUtil.getUntarDestination(targetFile);
                            if(targetDir == null)
							{
								throw new Exception(resources.getString("BS_MSWIN_SYSTEM_CANNOT_DETERMINE_UNTAR_DESTINATION") + "\n" + targetFile.getAbsolutePath());
							}
                            newTask = new UntarTask(sis, N_BUFFER_LEN, targetDir, TEMP_FILE, null, reporter);
                            newThread = newTask.createThread();
                            Thread newProcessThread = new Thread(new PipeFeeder(dfw, dos));
                            newThread.start();
                            newProcessThread.start();
                            // Both threads are joined before the buffer is closed and the result
                            // read, so the unpacker has finished with the stream by then.
                            newThread.join();
                            newProcessThread.join();
                            try
							{
								Thread.currentThread();
								Thread.sleep(2000);
							}
							catch(Exception e)
							{}

							try
							{
                                randomAccessBuffer.close();
                                randomAccessBuffer = null;
							}
							catch(IOException e)
							{}
                            // UntarTask keeps its failure in the result instead of throwing, so it
                            // is rethrown here to reach the error report below.
                            UntarResult result = newTask.getResult();
                            if(result != null && result.error != null)
                                throw result.error;
                        }
					}
					catch(Exception e)
					{
						// still need to report the error to reporter
						reporter.logError(resources.format("RESTORE_MGR_ERROR", mailNode.getPath(), e.getMessage()));
						// Returning here means the file is not counted, not announced through
						// fileRestored and gets no permissions.
						reporter.showMessage(resources.format("RESTORE_MGR_ERROR", mailNode.getPath(), e.getMessage()), "", -1);
						return;
					}
					finally
					{
						// Only error paths arrive here with the buffer still open; the normal
						// paths have already closed it and set it to null.
						if(randomAccessBuffer != null)
						{
							try
							{
								randomAccessBuffer.close();
							}
							catch(IOException e)
							{}
						}
						// try to delete temp file
						temp2.delete();
						temp1.delete();
					}
				}
				else
				{
					restoreCmd = new FullRestoreTask(session, backupSetName, sourceName, options, fullFiles, targetFile, reporter, password, this);
					restoreCmd.execute();
				}

				// if OSFile, issue a write again to change the size of
				// the fork
				if("MAC_FORK_FILE".equals(mailNode.getFileType()))
				{
					// With the Mac helper on 10.2 or later the fork size is set natively and a
					// failure ends this file after logging; elsewhere the file is cut to forkSize
					// when longer, so a 5000-byte file with forkSize 4096 ends at 4096 bytes and a
					// shorter file is left alone.
					long forkSize = mailNode.getForkSize();
					if(macUtil != null && isMacOsTen2Plus)
					{
						try
						{
							BackupLogger.log("RestoreCmd set Fork", targetFile.getAbsolutePath() + " " + forkSize);
							macUtil.setFork(targetFile.getAbsolutePath(), forkSize);
						}
						catch(Exception e)
						{
							reporter.logError(e.getMessage());
							return;
						}
					}
					else
					{
						// shorten the filesize to the fork size
						if(targetFile.length() > forkSize)
						{
							RandomAccessFile rfile = new RandomAccessFile(targetFile, "rw");
							rfile.setLength(forkSize);
							rfile.close();
						}
					}
				}

				reporter.fileRestored(targetFile.getAbsolutePath());
			}
			catch(CancelException e)
			{
				throw e;
			}
			catch(Exception e)
			{
				reporter.logError(e.getMessage());
				return;
			}

			// restoreCmd is set on every path that reaches this line, since the delta branch
			// returns on failure; a task that reports itself skipped leaves the permissions
			// untouched.
			boolean skip = restoreCmd.isSkipped();
			// applying permission if there is no overwritten
			if(mailNode.getPermission() != null && !("").equals(mailNode.getPermission()) && !skip)
			{
				PermissionRequest request = new PermissionRequest(mailNode.getPath(), getTargetFile(mailNode.getPath()).getAbsolutePath(), mailNode.getPermission());
				applyPermissions(request, false, mailNode.getSize(), false, FileUtil.isDirectory(targetFile));
			}
			restoredCount++;
			reporter.updateProgress(new Long(-1));
		}
		catch(Throwable thrown)
		{
			// Rethrows any throwable unchanged, including the checked CancelException, although
			// this method declares none; restoreNodes catches it by its type and passes it on.
			throw sneakyThrow(thrown);
		}
	}

    /**
     * Restores each mail node to a local file, imports that file through
     * MSExchangeMessageBackupManager and then removes the top-level local folder it was written
     * under. Folder nodes only recurse and create no local folder. Before restoring, the message
     * already stored at the same path is compared field by field and an identical one is skipped.
     * Failures while restoring a file skip that file, but an exception from the import itself
     * leaves the method.
     */
    public final void restoreMsExchange(BackupJob3 root)
		throws MSExMessageExpt, MSExMessageExpt$ExchangeNotInstalled,
			MSExMessageExpt$UnableToLoadLibrary, CancelException
	{
		// Obtained afresh on every call, recursive calls included.
		MSExchangeMessageBackupManager msExchangeBackupManager = MSExchangeMessageBackupManager.getInstance(new MSExchangeMessageBackupEvent());

        this.remainingSize = root.getTotalSize();
        Iterator iterator = root.getNodeIterator();

        MailRestoreNode mailNode = null;
        while(iterator.hasNext())
        {
			if(aborted)
				throw new CancelException(interruptedMessage);

			mailNode = (MailRestoreNode) iterator.next();

			// create target file
			File targetFile = getTargetFile(mailNode.getPath());
			File parentFile = targetFile.getParentFile();

			if("T".equals(mailNode.getDirectoryFlag())) // folder case
			{
				ArrayList at = mailNode.getChildren();

				for(int i = 0; i < at.size(); i++)
				{
					if(aborted)
						throw new CancelException(interruptedMessage);

					BackupFileInfo child = (BackupFileInfo) at.get(i);
					BackupJob3 nextRoot = new BackupJob3(root.getBackupSource(), child.getPath(), reporter, root.getSnapshot());
					restoreMsExchange(nextRoot);
				}
			}
			else
			{
				reporter.logMessage(resources.format("RESTORE_MGR_DOWNLOADING", targetFile.getAbsolutePath(), ByteUtil2.formatSize(mailNode.getSize())));
				reporter.showMessage(resources.format("BS_GENERAL_MSG_WITH_SYMBOL", resources.getString("BS_RESTORE_FILE")), targetFile.getAbsolutePath(), 0);

				ArrayList deltaFiles = new ArrayList();
				ArrayList fullList = new ArrayList();
				ArrayList enDelta = null;

				// top level folder, removed after the import
				File mailTopFolder = getTopLevelFile(mailNode.getPath());

				// check local file timestamp
				String sytmOfTargetFile = String.valueOf(targetFile.lastModified());
				long ytmOfTargetFile = Long.parseLong(sytmOfTargetFile);
				String sytr = String.valueOf(mailNode.getTimestamp());
				long ytr = Long.parseLong(sytr);

				Date localTimeStamp = new Date(ytr);
				if(ytr > 19700000000000000L)
					localTimeStamp = DateFormatter.parse(sytr, "yyyyMMddHHmmssSSS");

				// if local file exists
				try
				{
					ExMessageNodes.Node localNode = msExchangeBackupManager.getSingleNode(mailNode.getPath());

					if(localNode != null)
					{
						ExMessageNodes.ExMessageMailNode localMailNode = (ExMessageNodes.ExMessageMailNode) localNode;

						// if local node same as log file, no restore is needed
						String sId = localMailNode.getId();
						String sFrom = localMailNode.getFrom();
						String sTo = localMailNode.getTo();
						String sSubject = localMailNode.getSubject();
						String sReceiveDate = localMailNode.getReceivedDate();
						String sSentDate = localMailNode.getSentDate();

						// Identical means id, sender, recipients, subject and both dates all
						// match; such a message is counted as skipped and its size deducted.
						if(sId.equals(mailNode.getMailId()) && sFrom.equals(mailNode.getFrom()) && sTo.equals(mailNode.getTo()) && sSubject.equals(mailNode.getSubject()) && sReceiveDate.equals(mailNode.getReceivedDate()) && sSentDate.equals(mailNode.getSentDate()))
						{
							String sMessage = resources.format("MAIL_SAME_MAIL_MSG", mailNode.getPath());
							reporter.logMessage(sMessage);
							reporter.showMessage(sMessage, "", -1);
							remainingSize -= mailNode.getSize();
							skippedCount++;
							reporter.updateProgress(new Long(-1));
							continue;
						}
						else if("".equals(sId))
						{
							String sMessage = resources.getString("BS_MSEXCHANGE_NOT_FOUND");
							reporter.logMessage(sMessage);
							reporter.showMessage(sMessage, "", -1);
							remainingSize -= mailNode.getSize();
							skippedCount++;
                            reporter.updateProgress(new Long(-1));
							return;
						}
						else
						{
							// A declining confirmOverwrite has already counted the skip, so the
							// loop simply moves on.
							if(!confirmOverwrite(mailNode.getPath(), mailNode.getSize()))
								continue;
                        }
                    }
                }
				catch(Exception e)
				{/* exception means local file not exist, no problem */}

				enDelta = mailNode.getVersionList();

				reporter.setFileSize(new Long(mailNode.getSize()));

				// check if restore has file beside Current Folder
				if(!isDeltaValid(enDelta))
				{
					reporter.logError(resources.getString("DELTA_CORRUPT"));
					reporter.showMessage(resources.getString("DELTA_CORRUPT"), targetFile.getAbsolutePath(), -1);
					continue; // skip this file and go to next one
				}

				for(int j = 0; j < enDelta.size(); j++)
				{
					if(aborted)
						throw new CancelException(interruptedMessage);

					BackupFileInfo f = (BackupFileInfo) enDelta.get(j);

					if("D".equals(f.getDeltaType()) || "I".equals(f.getDeltaType()))
						deltaFiles.add(f);
					else
						fullList.add(f);
				}
				if(fullList.size() == 0)
				{
					reporter.logError(resources.getString("DELTA_CORRUPT"));
					reporter.showMessage(resources.getString("DELTA_CORRUPT"), targetFile.getAbsolutePath(), -1);
					continue; // skip this file and go to next one
				}
				try
				{
					// if we have deltaFiles to process
					if(deltaFiles.size() != 0)
					{
						tempStore = new EventDispatcher();

						File temp1 = new File(parentFile, "_restoreDelta.tmp");
						File temp2 = new File(parentFile, "_restoreFull.tmp");

						try
						{
							DeltaRestoreTask restore = new DeltaRestoreTask(session, backupSetName, sourceName, options, deltaFiles, fullList, parentFile, temp1, temp2, reporter, password, this, tempStore);
							restore.execute();

							if(aborted)
								throw new CancelException(interruptedMessage);

							reporter.logMessage(mergeRestoreMessage);
							reporter.showMessage(mergeRestoreMessage, targetFile.getAbsolutePath(), -1);
							// Here DeltaFileWriter reads the delta temp file directly, not through
							// a RandomAccessBuffer as in restoreDelta.
							DeltaFileWriter dfw = new DeltaFileWriter(temp2, temp1, tempStore);
							dfw.writeTo(targetFile);
						}
						catch(Exception e)
						{
							reporter.logError(resources.format("RESTORE_MGR_ERROR", mailNode.getPath(), e.getMessage()));
							reporter.showMessage(resources.format("RESTORE_MGR_ERROR", mailNode.getPath(), e.getMessage()), "", -1);
							continue;
						}
						finally
						{
							temp2.delete();
							temp1.delete();
						}
					} // if there is no delta file
					else
					{
						FullRestoreTask restoreCmd = new FullRestoreTask(session, backupSetName, sourceName, options, fullList, targetFile, reporter, password, this);
						restoreCmd.execute();
					}

					reporter.fileRestored(targetFile.getAbsolutePath());
				}
				catch(CancelException e)
				{
					// A cancel is shown against this file before it propagates and ends the
					// restore.
					reporter.showMessage(e.getMessage(), targetFile.getAbsolutePath(), -1);
					throw e;
				}
				catch(Exception e)
				{
					reporter.logError(e.getMessage());

					// still need to report the error to reporter
					reporter.showMessage(e.getMessage(), targetFile.getAbsolutePath(), -1);
					continue;
				}

                // The import runs only after the local file was restored without error; an
                // exception from it is not caught here and leaves the method.
                msExchangeBackupManager.restoreMSExchangeMessage(mailNode.getPath(), targetFile.getAbsolutePath());

				// remove the topFolder after import to exchange
				if(mailTopFolder.exists())
					FileUtil.deleteAll(mailTopFolder);

				restoredCount++;
                reporter.updateProgress(new Long(-1));
            }
        }
    }

	/**
	 * Method to restore all MAPI mails in the backup destination to local
	 *
	 * @param root source folder node
	 * @throws MSExMessageExpt if error occurs
	 * @throws MSExMessageExpt.UserNotFoundExpt if user not found
	 * @throws MSExMessageExpt$ExchangeNotInstalled if exchange is not installed
	 * @throws MSExMessageExpt$UnableToLoadLibrary if unable to load library
	 * @throws MSExMessageExpt.ExchangeFailLoadNativeDll if fail loading Exchange
	 *             native dll
	 * @throws CipherException if decryption error occurs
	 * @throws CancelException exception thrown when the restore is cancelled
	 * @throws IOException if disk error occurs
	 */
	public final void restoreMapiMail(BackupJob3 root) throws MSExMessageExpt, MSExMessageExpt.ExchangeFailLoadNativeDll,
			MSExMessageExpt$ExchangeNotInstalled, MSExMessageExpt$UnableToLoadLibrary, MSExMessageExpt.UserNotFoundExpt,
			CipherException, CancelException, IOException, InterruptedException
	{
		// Restores mail into the MAPI store: folder nodes of type IPF.Note may get their MAPI
		// folder created before their children recurse, and each message is written to a temporary
		// .msg file in restoreToDir and then imported into its MAPI folder. A message whose id
		// already exists in the target folder is skipped. A checksum failure ends the whole
		// restore as a cancel.
		BackupLogger.log("restoreMAPIMail", root.getPath());

		MAPIExMessageBackupManager exBkMgr = MAPIExMessageBackupManager.getInstance();
		this.remainingSize = root.getTotalSize();

		Iterator iter = root.getNodeIterator();

		MailRestoreNode mailNode = null;
		while(iter.hasNext())
		{
			if (aborted)
				throw new CancelException(interruptedMessage);
			
			ArrayList deltaFiles = new ArrayList();
            ArrayList fullList = new ArrayList();
            ArrayList enDelta = null;
			
			mailNode = (MailRestoreNode) iter.next();

			// create target folder
			String targetName = mailNode.getPath();
			// Set for every node, folders included, before the folder test.
			reporter.setFileSize(new Long(mailNode.getSize()));
            if("T".equals(mailNode.getDirectoryFlag()))
			{
				try
				{
					// recursively process child
					ArrayList list = mailNode.getChildren();

					for(int i = 0; i < list.size(); i++)
					{
						if (aborted)
							throw new CancelException(interruptedMessage);
						
						BackupFileInfo subnode = (BackupFileInfo) list.get(i);
						String fn = MAPINodes.getDisplayPath(mailNode.getPath());

						// only folders of type IPF.Note are created
						if(mailNode.getFileType().equals("IPF.Note"))
						{
							if(exBkMgr.isFolderExist(subnode.getPath()))
							{
								String sMessage = resources.format("RESTORE_SAME_DIR", fn);
								reporter.logMessage(sMessage);
								reporter.showMessage(sMessage, "", 0);
							}
							else
							{
								// create dir message
								reporter.logMessage(resources.format("RESTORE_MGR_CREATE_DIR", fn));
								reporter.showMessage(resources.format("RESTORE_MGR_CREATE_DIR", fn), "", -1);

								// create dir
								exBkMgr.mkdirs(mailNode.getPath());
							}
						}
						BackupJob3 nextRoot = new BackupJob3(root.getBackupSource(), subnode.getPath(), reporter, root.getSnapshot());
						restoreMapiMail(nextRoot);
					}
				}
				catch(MSExMessageExpt e)
				{
					// still need to display error message for each message
					// if error occurs in sub directory
					reporter.logError(e.getMessage());
					reporter.showMessage(e.getMessage(), targetName, -1);
				}
			}
			else
			{
				// get top folder name
				File targetFileName = new File(targetName);
				// The node's parent path names the MAPI folder the message belongs in; parentFile
				// is the matching local folder that holds the delta temp files and is deleted
				// after the import.
				String mailFolder = targetFileName.getParent();
				File parentFile = getTargetFile(MAPINodes.getDisplayPath(mailFolder));

				// create msg file
				String tempMsgFile = java.lang.Long.toString(System.currentTimeMillis()) + ".msg";
				// Named after the current time in milliseconds, so a clock reading of 1234567
				// gives "1234567.msg", and placed directly in restoreToDir.
				File targetFile = new File(restoreToDir, tempMsgFile);

				// check local file timestamp
				String sytr = String.valueOf(mailNode.getTimestamp());
				long ytr = Long.parseLong(sytr);

				Date localTimeStamp = new Date(ytr);
				if(ytr > 19700000000000000L)
					localTimeStamp = DateFormatter.parse(sytr, "yyyyMMddHHmmssSSS");

				try
				{
					// skip the message if it already exists in the local destination
					if(exBkMgr.isMessageExist(mailFolder, mailNode.getMailId()))
					{
						String sMessage = resources.format("MAIL_SAME_MAIL_MSG", MAPINodes.getDisplayPath(mailNode.getPath(), mailNode.getSubject()));
						reporter.logMessage(sMessage);
						reporter.showMessage(sMessage, "", 0);
						// The skipped message still counts towards progress through remainingSize
						// and skippedCount.
						remainingSize -= mailNode.getSize();
						skippedCount++;
                        reporter.updateProgress(new Long(-1));
						continue;
                    }
                }
				catch(MSExMessageExpt e)
				{/* continue restore if the existence check fails */}

				enDelta = mailNode.getVersionList();

				// check if restore has file beside Current Folder
				if(!isDeltaValid(enDelta))
				{
					reporter.logError(resources.getString("DELTA_CORRUPT"));
					reporter.showMessage(resources.getString("DELTA_CORRUPT"), targetFile.getAbsolutePath(), -1);
					continue; // skip this file and let the caller to
								// continue rest
				}

				for(int j = 0; j < enDelta.size(); j++)
				{
					if(aborted)
						throw new CancelException(interruptedMessage);

					BackupFileInfo f = (BackupFileInfo) enDelta.get(j);

					if("D".equals(f.getDeltaType()) || "I".equals(f.getDeltaType()))
						deltaFiles.add(f);
					else
						fullList.add(f);
				}

				if(fullList.size() == 0)
				{
					reporter.logError(resources.getString("DELTA_CORRUPT"));
					reporter.showMessage(resources.getString("DELTA_CORRUPT"), targetFile.getAbsolutePath(), -1);
					continue; // skip this file and let the caller to
								// continue rest
				}

				// Only three exception types are handled here: CancelException passes on,
				// ChecksumException becomes a CancelException that ends the restore, and
				// MSExMessageExpt is reported before the import is still attempted; any other
				// exception leaves the method.
				try
				{
					// if we have deltaFiles to process
					if(deltaFiles.size() != 0)
					{
						tempStore = new EventDispatcher();
						File temp1 = new File(parentFile, "_restoreDelta.tmp");
						File temp2 = new File(parentFile, "_restoreFull.tmp");

						try
						{
							DeltaRestoreTask restore = new DeltaRestoreTask(session, backupSetName, sourceName, options, deltaFiles, fullList, parentFile, temp1, temp2, reporter, password, this, tempStore);
							restore.execute();

							if(aborted)
								throw new CancelException(interruptedMessage);

							reporter.logMessage(mergeRestoreMessage);
							reporter.showMessage(mergeRestoreMessage, targetFile.getAbsolutePath(), -1);
							DeltaFileWriter dfw = new DeltaFileWriter(temp2, temp1, tempStore);
							dfw.writeTo(targetFile);
						}
						finally
						{
							temp2.delete();
							temp1.delete();
						}
					} // if there is no frag file
					else
					{
						FullRestoreTask restoreCmd = new FullRestoreTask(session, backupSetName, sourceName, options, fullList, targetFile, reporter, password, this);
						restoreCmd.execute();
						reporter.fileRestored(MAPINodes.getDisplayPath(mailNode.getPath(), mailNode.getSubject()));
					}
				}
				catch(CancelException e)
				{
					throw e;
				}
				catch(ChecksumException e)
				{
					throw new CancelException(interruptedMessage);
				}
				catch(MSExMessageExpt e)
				{
					reporter.logError(resources.format("RESTORE_MGR_ERROR", MAPINodes.getDisplayPath(mailNode.getPath(), mailNode.getSubject()), e.getMessage()));
					reporter.showMessage(resources.format("RESTORE_MGR_ERROR", MAPINodes.getDisplayPath(mailNode.getPath(), mailNode.getSubject()), e.getMessage()), "", -1);
				}

				// Only messages with a mail id are imported; when the retry below also fails the
				// message is reported as skipped, and any other exception is only logged.
				if(mailNode.getMailId() != null && !"".equals(mailNode.getMailId()))
				{
					try
					{
						BackupLogger.log("RestoreCmd output", targetFile.getAbsolutePath());
						exBkMgr.restoreMessage(mailFolder, targetFile.getAbsolutePath());
					}
					catch(MSExMessageExpt me)
					{
						// retry once after refreshing the MAPI session
						BackupLogger.log("RestoreCmd", "Restart MAPI Session");

						exBkMgr.refreshSession();

						try
						{
							exBkMgr.restoreMessage(mailFolder, targetFile.getAbsolutePath());
						}
						catch(MSExMessageExpt e)
						{
							reporter.logError(resources.format("SKIP_RESTORE_FILE", MAPINodes.getDisplayPath(mailNode.getPath(), mailNode.getSubject()), e.getMessage()));
							reporter.showMessage(resources.format("SKIP_RESTORE_FILE", MAPINodes.getDisplayPath(mailNode.getPath(), mailNode.getSubject()), e.getMessage()), "", -1);
						}
					}
					catch(Exception e)
					{
						reporter.logError(e.getMessage());
						reporter.showMessage(e.getMessage(), "", -1);
					}

					// remove the mailFolder after import to exchange
					if(parentFile.exists())
						FileUtil.deleteAll(parentFile);
				}
			}

			// Reached by folder nodes as well as by messages that were not skipped, so folders
			// also raise restoredCount.
			restoredCount++;
            reporter.updateProgress(new Long(-1));
		}
	}

	/**
	 * Utility method to check if the list of delta files is corrupt. To be
	 * valid, each item must continue the version and type of the previous one
	 * and the "Current" folder may appear only once
	 */
	final boolean isDeltaValid(ArrayList list)
	{
		// Carries the next version and next delta type announced by the previous entry, and each
		// later entry must match both exactly: an entry announcing version "3" and type "D" must
		// be followed by one whose version is "3" and type "D". The first entry is only a starting
		// point, and an empty list counts as valid, leaving callers to reject it because it holds
		// no full entry.
		String prevNumber = "";
		String prevType = "";
		int currentFolderNumber = 0;
		for(int i = 0; i < list.size(); i++)
		{
			BackupFileInfo temp = (BackupFileInfo) list.get(i);
			if(i == 0)
			{
				prevNumber = temp.getNextVersion();
				prevType = temp.getNextDeltaType();
			}
			else
			{
				if(!((prevNumber.equals(temp.getVersion())) && (prevType.equals(temp.getDeltaType()))))
				{
					return false;
				}
				else
				{
					prevNumber = temp.getNextVersion();
					prevType = temp.getNextDeltaType();
				}
			}
			// The folder name is compared without regard to case, so "CURRENT" and "current" both
			// count towards the single allowed occurrence.
			if("Current".toLowerCase().equals(temp.getFolderName().toLowerCase()))
			{
				if(currentFolderNumber != 0)
					return false;
				else
					currentFolderNumber++;
			}
		}
		return true;
	}

	/**
	 * Returns the first path segment of the file name under the restore
	 * directory, removed after a mail restore
	 *
	 * @param fileName file to be restored
	 * @return the top level parent file of restore file
	 */
	private final File getTopLevelFile(String fileName)
	{
		// Only "/" splits the name: "Inbox/sub/a.eml" gives restoreToDir/Inbox, and a name without
		// "/" is used whole. The result must lie inside restoreToDir, or withinRestoreDir throws.
		File newFile = null;
		if(fileName.indexOf("/") != -1)
			newFile = new File(restoreToDir, fileName.substring(0, fileName.indexOf("/")));
		else
			newFile = new File(restoreToDir, fileName);

		return withinRestoreDir(newFile);
	}

	private final void applyPermissions(PermissionRequest request, boolean isNew, long size, boolean needForkSize, boolean isFolder)
	{
        // With forceRestore off, permissions are handled only on Mac.
        if(!Platform.IS_MAC && !forceRestore)
            return;

		String localPath = request.getSourcePath();
		String targetPath = request.getTargetPath();
		String permission = request.getPermission();

		// The three characters after the first "OS=" select the branch below: "WIN", "LIN" or
		// "MAC". Strings shorter than six characters, or too short to hold three characters after
		// the tag, are ignored.
		String permOS = null;
		if(permission != null && permission.length() >= "OS=".length() + 3)
		{
			int osIndex = permission.indexOf("OS=") + "OS=".length();
			if(permission.length() < osIndex + 3)
				return;
			permOS = permission.substring(osIndex, osIndex + 3);
		}
		else
		{
			return;
		}

		if(!FileUtil.exists(new File(targetPath)))
		{
			String sMessage = resources.format("BS_FILE_DOES_NOT_EXIST", targetPath);
			reporter.logError(sMessage);
			reporter.showMessage(sMessage, targetPath, -1);
			return;
		}

		// Permissions apply only when source and target end in the same name, such as
		// "/data/x.txt" restored to "/restore/data/x.txt".
		if(sameFileName(localPath, targetPath))
		{
			if("WIN".equals(permOS))
			{
				if(permissionsEnabled)
				{
					try
					{
						// Windows format: the attribute number lies between "ATTR=" and "SD=", and
						// the descriptor runs from after "SD=" to the end, so "...ATTR=32SD=abc"
						// gives attribute 32 and descriptor "abc". Nothing is set when the helper
						// is missing, the descriptor is empty or the attribute is 0.
						int start = permission.indexOf("ATTR=") + "ATTR=".length();
						int end = permission.indexOf("SD=");
						if(start >= 0 && end >= 0)
						{
							String attr = permission.substring(start, end);
							String sd = permission.substring(end + "SD=".length());

							int backupAttr = 0;
							if(attr != null && !("").equals(attr))
								backupAttr = Integer.parseInt(attr);

							String secDesp = "";
							if(windowsUtil != null)
								secDesp = windowsUtil.getWinSecurityDescriptor(targetPath, stateNotifier);

							int currentAttr = 0;
							if(windowsUtil != null)
								currentAttr = windowsUtil.getFileAttr(targetPath);

							if(windowsUtil == null || ("").equals(sd) || 0 == backupAttr)
							{
								return;
							}
							// When needForkSize is set, both this unchanged case and the update
							// case below also account for the entry in the progress counters, as
							// skipped or as restored.
							if(sameSecurityDescriptor(secDesp, sd) && currentAttr == backupAttr)
							{
								// same IDS_SECURITY_DESP
								String sMessage = resources.format("BS_SAME_PERMISSION_FOUND", targetPath);
								if(isNew)
								{
									sMessage = resources.format("ONLINE_RESTORE_CMD_SAME_FILE_MSG", targetPath);
								}
								reporter.logMessage(sMessage);
								reporter.showMessage(sMessage, "", -1);
								if (needForkSize)
								{
									remainingSize -= size;
									skippedCount++;
									reporter.updateProgress(new Long(-1));
								}
								return;
							}// end of same secDesp
							else
							{
								// begin to set permission
								String sTemp = resources.format("BS_GENERAL_MSG_WITH_SYMBOL", resources.getString("BS_FPERMIT_SET_PERMISSION"));
								sTemp = resources.getString(sTemp);
								reporter.logMessage(resources.format("BS_GENERAL_MSG", sTemp, targetPath));
								reporter.showMessage(sTemp, targetPath, -1);
								if (needForkSize)
								{
									remainingSize -= size;
									restoredCount++;
									reporter.updateProgress(new Long(-1));
								}
								// Paths in DriveUtil's special list get only the descriptor; other
								// paths get the attributes and the descriptor together.
								if(isSpecialPath(targetPath))
									windowsUtil.setSecurityDescriptor(targetPath, sd);
								else
									windowsUtil.setFileAttrWithSecurityDescriptor(targetPath, sd, backupAttr);
							}
						}
					}
					catch(Exception e)
					{
						String sMessage = resources.format("BS_FPERMIT_SET_PERMISSION_FAIL", targetPath);
						reporter.logWarning(sMessage);
						reporter.showMessage(sMessage, "", -1);
						return;
					}
				}
				else
				{
					String sMessage = resources.format("BS_FPERMIT_SET_PERMISSION_FAIL", targetPath);
					if(Platform.IS_MAC)
					{
						sMessage = resources.format("BS_FPERMIT_SET_RESOURCE_FAIL", targetPath);
					}
					reporter.logWarning(sMessage);
				}
			}
			else if("LIN".equals(permOS))
			{
				if(Platform.SUPPORT_UNIX_PERMISSION)
				{
					try
					{
						// Unix format: group id between "GID=" and "UID=", user id between "UID="
						// and "SD=", mode from after "SD=" to the end, each parsed as a decimal
						// int; "...GID=100UID=1000SD=420" gives gid 100, uid 1000 and mode 420.
						// Empty fields become 0, and owner, group and mode are written together
						// only when any of them differs from the file's.
						int gidStart = permission.indexOf("GID=") + "GID=".length();
						int uidStart = permission.indexOf("UID=") + "UID=".length();
						int sdStart = permission.indexOf("SD=") + "SD=".length();
						if(gidStart >= 0 && uidStart >= 0 && sdStart >= 0)
						{
							String gid = permission.substring(gidStart, permission.indexOf("UID="));

							int gidInt = 0;
							if(gid != null && !("").equals(gid))
								gidInt = Integer.parseInt(gid);

							String uid = permission.substring(uidStart, permission.indexOf("SD="));
							int uidInt = 0;
							if(uid != null && !("").equals(uid))
								uidInt = Integer.parseInt(uid);

							String securityDesp = permission.substring(sdStart);
							int sd = 0;
							if(securityDesp != null && !("").equals(securityDesp))
								sd = Integer.parseInt(securityDesp);

							int gidActual = 0;
							if(nixUtil != null)
								gidActual = nixUtil.getGUID(targetPath);

							int uidActual = 0;
							if(nixUtil != null)
								uidActual = nixUtil.getUID(targetPath);

							int sdActual = 0;
							if(nixUtil != null)
								sdActual = nixUtil.getMode(targetPath);

							if(nixUtil == null)
								return;
							else if(gidInt == gidActual && uidInt == uidActual && sd == sdActual)
							{
								// same IDS_SECURITY_DESP
								String sMessage = resources.format("BS_SAME_PERMISSION_FOUND", targetPath);
								if(isNew)
								{
									sMessage = resources.format("ONLINE_RESTORE_CMD_SAME_FILE_MSG", targetPath);
								}
								reporter.logMessage(sMessage);
								reporter.showMessage(sMessage, "", -1);
								return;
							}
							else
							{
								// begin to set permission
								String sTemp = resources.format("BS_GENERAL_MSG_WITH_SYMBOL", resources.getString("BS_FPERMIT_SET_PERMISSION"));
								sTemp = resources.getString(sTemp);
								reporter.logMessage(resources.format("BS_GENERAL_MSG", sTemp, targetPath));
								reporter.showMessage(sTemp, targetPath, -1);
								nixUtil.setFileModePermission(targetPath, uidInt, gidInt, sd);
							}
						}
					}
					catch(Exception e)
					{
						String sMessage = resources.format("BS_FPERMIT_SET_PERMISSION_FAIL", targetPath);
						reporter.logWarning(sMessage);
						reporter.showMessage(sMessage, "", -1);
						return;
					}
				}
				else
				{
					String sMessage = resources.format("BS_FPERMIT_SET_PERMISSION_FAIL", targetPath);
					if(Platform.IS_MAC)
					{
						sMessage = resources.format("BS_FPERMIT_SET_RESOURCE_FAIL", targetPath);
					}
					reporter.logError(sMessage);
				}
			}
			else if("MAC".equals(permOS))
			{
				if(macUtil != null && isMacOsTen2Plus)
				{
					try
					{
						// Mac format: hex-encoded file info lies between "INFO=" and "FORK="; when
						// sameMacInfo finds it equal to the file's current info for the given
						// folder flag nothing is written, and an empty stored value is never
						// written.
						int infoStart = permission.indexOf("INFO=") + "INFO=".length();
						int forkStart = permission.indexOf("FORK=");
						if(infoStart >= 0 && forkStart >= 0)
						{
							String backupInfo = permission.substring(infoStart, forkStart);
							String current = "";
							if(macUtil != null)
							{
								current = macUtil.getFileInfo(targetPath);
							}
							if(sameMacInfo(current, backupInfo, isFolder))
							{
								String sMessage = resources.format("BS_SAME_RESOURCE_FOUND", targetPath);
								if(isNew)
								{
									sMessage = resources.format("ONLINE_RESTORE_CMD_SAME_FILE_MSG", targetPath);
								}
								reporter.logMessage(sMessage);
								reporter.showMessage(sMessage, "", -1);
								return;
							}
							else
							{
								// begin to set resource
								String sTemp = resources.getString("BS_FRESOURCE_SET_RESOURCE");
								reporter.logMessage(resources.format("BS_GENERAL_MSG", sTemp, targetPath));
								reporter.showMessage(sTemp, targetPath, -1);
								if("".equals(backupInfo) && backupInfo != null)
									return;
								macUtil.restoreFileInfo(targetPath, backupInfo);
							}
						}
						else
						{
							return;
						}
					}
					catch(UtilException me)
					{
						// On Mac a helper failure only logs a warning with the path appended;
						// elsewhere the message is also printed and shown.
						if(Platform.IS_MAC)
						{
							String sMessage = me.getMessage() + targetPath;
							reporter.logWarning(sMessage);
							return;
						}
						System.out.println(me.getMessage());
						String sMessage = resources.format("BS_FPERMIT_SET_RESOURCE_FAIL", targetPath);
						reporter.logWarning(sMessage);
						reporter.showMessage(sMessage, "", -1);
						return;
					}
					catch(Exception e)
					{
						System.out.println(e.getMessage());
						String sMessage = resources.format("BS_FPERMIT_SET_RESOURCE_FAIL", targetPath);
						reporter.logWarning(sMessage);
						reporter.showMessage(sMessage, "", -1);
						return;
					}
				}
				else
				{
					String sMessage = resources.format("BS_FPERMIT_SET_PERMISSION_FAIL", targetPath);
					if(Platform.IS_MAC)
					{
						sMessage = resources.format("BS_FPERMIT_SET_RESOURCE_FAIL", targetPath);
					}
					reporter.logError(sMessage);
					return;
				}
			}
		}
	}

	/**
	 * Utility method to compare the file names of two paths (without
	 * considering directory)
	 */
	private final boolean sameFileName(String localPath, String targetPath)
	{
		File localFile = new File(localPath);
		File targetFile = new File(targetPath);
		return (localFile.getName().equals(targetFile.getName()));
	}

	public final void setRestoreToDir(File restoreToDir) {
		this.restoreToDir = restoreToDir;
	}

	/**
	 * RestoreCounter.count is static, so this zeroes the count for every RestoreCommand, not only
	 * this one.
	 */
	public final void resetCounter() {
		RestoreCounter.count = 0;
	}

	public final boolean isSpecialPath(String target)
	{
		// Exact, case-sensitive string match against the list DriveUtil returns.
		String[] paths = DriveUtil.getSpecialPaths();
		for (int i = 0; i < paths.length; i++)
		{
			if (target.equals(paths[i]))
				return true;
		}
		return false;
	}

	public final boolean sameSecurityDescriptor(String current, String backup)
	{
		// Besides equal strings, the length test below accepts any two descriptors whose UTF-8
		// byte lengths differ by 2, the length of "AI": a current descriptor of 40 bytes matches a
		// stored one of 38 or 42 bytes whatever their content.
		if(current.equals(backup))
			return true;

		// also treated as equal when the UTF-8 lengths differ by exactly the length of "AI"
		try
		{
			int a = current.getBytes("UTF8").length;
			int b = backup.getBytes("UTF8").length;
			int c = "AI".getBytes("UTF8").length;
			if((Math.abs(a - b) == c))
			{
				return true;
			}
			return false;
		}
		catch(UnsupportedEncodingException e)
		{
		}
		return false;
	}

	public final boolean sameMacInfo(String current, String backup, boolean isDirectory)
	{
		// Without the Mac helper, or when either value is not valid hex, the answer is false,
		// which makes applyPermissions write the stored info.
		if(macUtil == null)
		{
			return false;
		}
		try
		{
			byte[] currentInfo = ByteUtil.hexToBytes(current);
			byte[] backupInfo = ByteUtil.hexToBytes(backup);
			return MacUtil.isInfoEqual(currentInfo, backupInfo, isDirectory);
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Sets the last modified time, through the native Windows call when it is
	 * available, otherwise through File.setLastModified.
	 */
	protected final void setLastModified(File file, long time)
	{
		try
		{
			// The fallback calls File.setLastModified by reflection and ignores its boolean
			// result; any failure is only logged.
			if(windowsUtil != null && Platform.HAS_WINDOWS_NATIVE)
			{
				windowsUtil.setLastModified(file.getAbsolutePath(), time);
			}
			else
			{
				file.getClass().getMethod("setLastModified", new Class[] { Long.TYPE }).invoke(file, new Object[] { new Long(time) });
			}
		}
		catch(Exception e)
		{
			reporter.logError(e.getMessage());
		}
	}

    protected boolean confirmOverwrite(String sTitle, long iFileSize) throws CancelException,
			IOException
	{
		// Without a dialog the file is not overwritten, and unlike a declined prompt nothing is
		// counted as skipped.
		if(confirmDialog == null)
		{
			reporter.logMessage("No Confirm Dialog Show");
			return false;
		}
		// Answer codes as used here: 0 cancels the whole restore, 3 or 4 skip, 1 or 2 overwrite,
		// and any other code also overwrites. Only 4 and 2 short-circuit later calls, so after an
		// answer of 3 the next conflict prompts again, while after 4 it is skipped without a
		// prompt.
		if(overwriteAnswer == 4)
		{
			String sMessage = resources.format("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", "ONLINE_RESTORE_CMD_SKIP_MSG", new StringBuffer().append("\"").append(sTitle).append("\"").toString());
			sMessage = resources.getString(sMessage);

            reporter.logWarning(sMessage);
			reporter.showMessage(sMessage, "", -1);
			remainingSize -= iFileSize;
			skippedCount++;
            reporter.updateProgress(new Long(-1));
			return false;
		}
		else if(overwriteAnswer == 2)
		{
			return true;
		}

		confirmDialog.show(resources.getString("CONFIRM_DIALOG_TITLE"), resources.getString("CONFIRM_FOUND_DUPLICATE"), sTitle, resources.getString("CONFIRM_ASK_OVERWRITE"));

		overwriteAnswer = confirmDialog.getAnswer();
		if(overwriteAnswer == 0)
		{
			throw new CancelException(interruptedMessage);
		}
		else if(overwriteAnswer == 3 || overwriteAnswer == 4)
		{
			String sMessage = resources.format("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", "ONLINE_RESTORE_CMD_SKIP_MSG", new StringBuffer().append("\"").append(sTitle).append("\"").toString());
			sMessage = resources.getString(sMessage);
			reporter.logWarning(resources.format("BS_GENERAL_MSG", sMessage, sTitle));
			reporter.showMessage(sMessage, sTitle, -1);
			remainingSize -= iFileSize;
			skippedCount++;
            reporter.updateProgress(new Long(-1));
			return false;
        }
		else if(overwriteAnswer == 1)
		{
			return true;
		}

		// must be yes here
		return true;
	}

	protected boolean confirmDeleteForSync(String sTitle, String relativePath) throws CancelException
	{
		if(confirmDialog == null)
		{
			reporter.logMessage("No Confirm Dialog Show");
			return false;
		}

		String sMsg = "";
		boolean result = false;
		// With an empty restoreToDir, checkDeletable decides: 0 (the path is in the backup set)
		// and the error codes -6 to -9 take the first branch, while -1 (not in the set) takes the
		// second branch with its own dialog text and answer field. When restoring elsewhere every
		// path takes the first branch.
		int isAllowed = 1;
		if(restoreToDir.getPath().equals(""))
		{
			isAllowed = checkDeletable(relativePath);
			if (isAllowed == 0)
		    	isAllowed = 1;
			else if (isAllowed == -1)
			{
				isAllowed = 0;
		    }
		    else
			{
				isAllowed = 1;
			}
		}
		if (isAllowed != 0)
		{
			// Same codes as confirmOverwrite, with 4 and 2 remembered; here a code outside 0 to 4
			// skips the deletion, whereas confirmOverwrite would overwrite.
			if(deleteAnswer == 4)
			{
				sMsg = resources.format("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", resources.getString("DELETE_FOR_SYNC_SKIP"), new StringBuffer().append("\"").append(sTitle).append("\"").toString());
				sMsg = resources.getString(sMsg);
				result = false;
			}
			else if(deleteAnswer == 2)
			{
				sMsg = resources.format("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", resources.getString("DELETE_FOR_SYNC"), new StringBuffer().append("\"").append(sTitle).append("\"").toString());
				sMsg = resources.getString(sMsg);
				result = true;
			}
			else
			{
				confirmDialog.show(resources.getString("CONFIRM_DELETE_DIALOG_TITLE"), "", sTitle, resources.getString("CONFIRM_ASK_DELETE"));
				deleteAnswer = confirmDialog.getAnswer();
				if(deleteAnswer == 0)
				{
					throw new CancelException(interruptedMessage);
				}
				else if((deleteAnswer == 3 || deleteAnswer == 4))
				{
					sMsg = resources.format("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", resources.getString("DELETE_FOR_SYNC_SKIP"), new StringBuffer().append("\"").append(sTitle).append("\"").toString());
					sMsg = resources.getString(sMsg);
					result = false;
				}
				else if((deleteAnswer == 1 || deleteAnswer == 2))
				{
					sMsg = resources.format("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", resources.getString("DELETE_FOR_SYNC"), new StringBuffer().append("\"").append(sTitle).append("\"").toString());
					sMsg = resources.getString(sMsg);
					result = true;
				}
				else
				{
					sMsg = resources.format("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", resources.getString("DELETE_FOR_SYNC_SKIP"), new StringBuffer().append("\"").append(sTitle).append("\"").toString());
					sMsg = resources.getString(sMsg);
					result = false;
				}
			}
		}
		else
		{
			if(deleteSyncAnswer == 4)
			{
				sMsg = resources.format("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", resources.getString("DELETE_FOR_SYNC_SKIP"), new StringBuffer().append("\"").append(sTitle).append("\"").toString());
				sMsg = resources.getString(sMsg);
				result = false;
			}
			else if(deleteSyncAnswer == 2)
			{
				sMsg = resources.format("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", resources.getString("DELETE_FOR_SYNC"), new StringBuffer().append("\"").append(sTitle).append("\"").toString());
				sMsg = resources.getString(sMsg);
				result = true;
			}
			else
			{
				// This show variant takes a leading 2 and the not-selected text, and its answer is
				// kept in deleteSyncAnswer, apart from deleteAnswer.
				confirmDialog.show(2, resources.getString("CONFIRM_DELETE_DIALOG_TITLE"), resources.getString("DELETE_FOR_SYNC_NOT_SELECTED"), sTitle, resources.getString("CONFIRM_ASK_DELETE"));
				deleteSyncAnswer = confirmDialog.getAnswer();
				if(deleteSyncAnswer == 0)
				{
					throw new CancelException(interruptedMessage);
				}
				else if((deleteSyncAnswer == 3 || deleteSyncAnswer == 4))
				{
					sMsg = resources.format("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", resources.getString("DELETE_FOR_SYNC_SKIP"), new StringBuffer().append("\"").append(sTitle).append("\"").toString());
					sMsg = resources.getString(sMsg);
					result = false;
				}
				else if((deleteSyncAnswer == 1 || deleteSyncAnswer == 2))
				{
					sMsg = resources.format("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", resources.getString("DELETE_FOR_SYNC"), new StringBuffer().append("\"").append(sTitle).append("\"").toString());
					sMsg = resources.getString(sMsg);
					result = true;
				}
				else
				{
					sMsg = resources.format("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", resources.getString("DELETE_FOR_SYNC_SKIP"), new StringBuffer().append("\"").append(sTitle).append("\"").toString());
					sMsg = resources.getString(sMsg);
					result = false;
				}
			}
		}
		// The decision is logged and shown on every call, remembered answers included.
		reporter.logMessage(sMsg);
		reporter.showMessage(sMsg, "", -1);
		return result;
	}

	/**
	 * Returns 0 when the backup set contains relativePath and -1 when it does not; -9, -8, -7 and
	 * -6 report a missing session, user profile, set name or backup set, which
	 * confirmDeleteForSync treats as allowed.
	 */
	private int checkDeletable(String relativePath)
	{
		if (session == null)
		{
			return -9;
		}
		UserProfileXml usp = session.getUserProfile(); // userProfile
		if (usp == null)
		{
			return -8;
		}
		String bsetName = options.getBackupSetName();
		if (bsetName == null)
		{
			return -7;
		}
		BackupSetInfo bset = usp.getBackupSet(bsetName);
		if (bset == null)
		{
			return -6;
		}
		
		if (bset.containsPath(relativePath))
		{
			return 0;
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Shows the screen to prompt for encryption key
	 */
	protected String promptKeyType() {
		// Returns either the text the user typed (option 1) or one of three fixed marker strings
		// for skip, skip all and cancel, which callers must compare as literal strings. Without a
		// dialog it answers skip for this file only.
		if (skipAll)
			return "EncryptingKeyRequestDialogController.SKIP_ALL_TYPE";
		if(inputDialog == null)
		{
			reporter.logMessage("No Input Dialog Show");
			return "EncryptingKeyRequestDialogController.SKIP_TYPE";
		}
		inputDialog.showDialog();
		int option = inputDialog.getOption();

		if(option == 1)
		{
			return inputDialog.getInputValue();
		}
		else if(option == 2)
		{
			return "EncryptingKeyRequestDialogController.SKIP_TYPE";
		}
		else if(option == 3)
		{
			return "EncryptingKeyRequestDialogController.SKIP_ALL_TYPE";
		}
		else
		{
			return "EncryptingKeyRequestDialogController.CANCEL_TYPE";
		}
	}

    public final String getCurrentPath()
    {
        return currentPath;
    }

    public final void setCurrentPath(String currentPath)
    {
        this.currentPath = currentPath;
    }

    public final boolean isSkipAll()
    {
        return skipAll;
    }

    public final void setSkipAll(boolean b)
    {
        skipAll = b;
    }

    /**
     * method to clean up restore residual files
     *
     * @throws java.io.IOException if IO error occurs
     */
    public final void cleanup() throws IOException
    {
        // Removes restore leftovers through a new RestoreTask, then unregisters both listeners; if
        // the task's cleanup throws, the listeners stay registered.
        new RestoreTask(session, backupSetName, sourceName, options, reporter).cleanup(password);
        reporter.removeListener(listener);
        stateNotifier.removeListener(stateListener);
    }

	/**
	 * get target file
	 *
	 * @param sRestoreFileName file to be restored
	 * @return file in target folder
	 */
	private final File getTargetFile(String sRestoreFileName)
	{
	    // Maps a backup path to a local file. Separators are first converted to the local ones.
	    // With an empty restoreToDir the path is used as is; with nothing selected, or for a path
	    // outside the selected folder, colons become "_" and one leading separator is dropped
	    // before the path goes under restoreToDir; the selected path itself maps to its last name;
	    // a path below it keeps only the part after the selected folder. All cases but the first
	    // pass through withinRestoreDir.
	    String sRestoreSelected = selectedDir;

	    BackupLogger.log("Restoring  sSelectFromDir", sRestoreSelected);

	    // convert the separators of the backup path to the local ones
	    String TMP1 = "\\";
	    String TMP2 = "/";
	    String tmp1 = TMP1;
	    String tmp2 = TMP2;

	    // Where the separator is a backslash, forward slashes in both paths become backslashes;
	    // the next block does the reverse where the separator is "/". At most one of the two
	    // blocks runs.
	    if(File.separator.equals(TMP1) && (sRestoreFileName.indexOf(tmp2) != -1))
	    {
	        tmp1 = TMP1;
	        tmp2 = TMP2;

	        sRestoreFileName = StringEscaper.replace(sRestoreFileName, tmp2, tmp1);
	        sRestoreSelected = StringEscaper.replace(sRestoreSelected, tmp2, tmp1);
	        BackupLogger.log("SystemInfo.IS_WINDOWS && (sRestoreFileName.indexOf(" + tmp2 + ") != -1)", "");
	        BackupLogger.log("Restoring  sRestoreFileName", sRestoreFileName);
	        BackupLogger.log("Restoring  sRestoreSelected", sRestoreSelected);
	    }

	    if(File.separator.equals(TMP2) && (sRestoreFileName.indexOf(tmp1) != -1))
	    {
	        tmp1 = TMP2;
	        tmp2 = TMP1;

	        sRestoreFileName = StringEscaper.replace(sRestoreFileName, tmp2, tmp1);
	        sRestoreSelected = StringEscaper.replace(sRestoreSelected, tmp2, tmp1);
	        BackupLogger.log("!SystemInfo.IS_WINDOWS && sRestoreFileName.indexOf(" + tmp2 + ") != -1", "");
	        BackupLogger.log("Restoring  sRestoreFileName", sRestoreFileName);
	        BackupLogger.log("Restoring  sRestoreSelected", sRestoreSelected);
	    }

	    if("".equals(restoreToDir.getPath()))
	    {
	        BackupLogger.log("\"\".equals(sRestoreSelected) && \"\".equals(fRestoreToDir.getPath()", "");
	        return new File(sRestoreFileName);
	    }
	    // nothing selected, restore under the restore directory
	    else if("".equals(sRestoreSelected) && !"".equals(restoreToDir.getPath()))
	    {
	        // On Windows, "C:\data\a.txt" with restoreToDir "D:\r" becomes "C_\data\a.txt" and so
	        // "D:\r\C_\data\a.txt".
	        String strRestoreFileName = StringEscaper.replace(sRestoreFileName, ":", "_"); // replace fileName
	        if(strRestoreFileName.startsWith("/") || strRestoreFileName.startsWith("\\"))
	        {
	            strRestoreFileName = strRestoreFileName.substring(1);
	        }

	        BackupLogger.log("\"\".equals(sRestoreSelected) && !\"\".equals(fRestoreToDir.getPath()", "");
	        BackupLogger.log("Restoring  sRestoreFileName", strRestoreFileName);
	        BackupLogger.log("Restoring  sRestoreSelected", sRestoreSelected);

	        return withinRestoreDir(new File(restoreToDir, strRestoreFileName));
	    }
	    // file is outside the selected folder
	    else if(!isUnderSelected(sRestoreFileName, sRestoreSelected))
	    {
	        String strRestoreFileName = StringEscaper.replace(sRestoreFileName, ":", "_"); // replace fileName

	        if(strRestoreFileName.startsWith("/") || strRestoreFileName.startsWith("\\"))
	        {
	            strRestoreFileName = strRestoreFileName.substring(1);
	        }

	        BackupLogger.log("!sRestoreFileName.startsWith(sRestoreSelected)", "");
	        BackupLogger.log("Restoring  sRestoreFileName", strRestoreFileName);
	        BackupLogger.log("Restoring  sRestoreSelected", sRestoreSelected);
			return withinRestoreDir(new File(restoreToDir, strRestoreFileName));
		}
	    else if(sRestoreFileName.equals(sRestoreSelected))
		{
	        BackupLogger.log("sRestoreFileName.equals(sRestoreSelected)", "");
            BackupLogger.log("Restoring  sRestoreFileName", sRestoreFileName);
            BackupLogger.log("Restoring  sRestoreSelected", sRestoreSelected);
			// get file name without path
	        String sFile = FileUtil.getFileName(sRestoreSelected);
			return withinRestoreDir(new File(restoreToDir, sFile));
		}
		else
		{
			// path relative to the selected folder
	        String sRelativePath = sRestoreFileName.substring(sRestoreSelected.length());

	        if(sRelativePath.startsWith("/") || sRelativePath.startsWith("\\"))
			{
	            sRelativePath = sRelativePath.substring(1);
			}

	        BackupLogger.log("sRelativePath.startsWith(/) || sRelativePath.startsWith(\\)", "");
	        BackupLogger.log("Restoring  sRestoreFileName", sRestoreFileName);
	        BackupLogger.log("Restoring  sRestoreSelected", sRestoreSelected);

	        return withinRestoreDir(new File(restoreToDir, sRelativePath));
		}
    }

	private final File withinRestoreDir(File file)
	{
		// Accepts only files whose canonical path equals restoreToDir's or starts with it plus a
		// separator, so with base "/r" the path "/r/a" passes while "/r2/a" and "/r/../etc" are
		// refused. An IOException while resolving also ends in the exception, and an empty
		// restoreToDir lets every file pass.
		if("".equals(restoreToDir.getPath()))
			return file;
		try
		{
			String base = restoreToDir.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			if(path.equals(base) || path.startsWith(prefix))
				return file;
		}
		catch(IOException e)
		{
		}
		throw new IllegalArgumentException("Path outside restore folder: " + file.getPath());
	}

    public final String getStopMessage()
    {
        return stopMessage;
    }

    public final void setStopMessage(String stopMessage)
    {
        this.stopMessage = stopMessage;
    }

    /**
     * These static accessors take the instance explicitly so that other classes in the package can
     * read and change its private state; each setter returns the value it stored.
     */
    static final boolean setAbortedFlag(RestoreCommand command, boolean aborted) {
        return command.aborted = aborted;
    }

    static final EventDispatcher getTempStore(RestoreCommand command) {
        return command.tempStore;
    }

    static final long setLastProgressTime(RestoreCommand command, long lastProgressTime) {
        return command.lastProgressTime = lastProgressTime;
    }

    static final long getLastProgressTime(RestoreCommand command) {
        return command.lastProgressTime;
    }

    static final ObcRes getObcRes() {
   		return resources;
    }

    static final long getRemainingSize(RestoreCommand command) {
        return command.remainingSize;
    }

    static final long setProgressBytes(RestoreCommand command, long progressBytes) {
        return command.progressBytes = progressBytes;
    }

    static final float setProgress(RestoreCommand command, float progress) {
        return command.progress = progress;
    }

    static final long getProgressBytes(RestoreCommand command) {
        return command.progressBytes;
    }

    static final float getProgress(RestoreCommand command) {
        return command.progress;
    }

    static final long getStartTime(RestoreCommand command) {
        return command.startTime;
    }

    static final int getRestoredCount(RestoreCommand command) {
        return command.restoredCount;
    }

    static final int getSkippedCount(RestoreCommand command) {
        return command.skippedCount;
    }

    /**
     * Filled on first use by restoreDelta with the PipedInputStream class and reused afterwards.
     */
    static Class classCache;

    /**
     * Turns a checked ClassNotFoundException into a NoClassDefFoundError carrying the same
     * message.
     */
    static Class loadClass(String s)
    {
        Class cls;
        try
        {
            cls = Class.forName(s);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return cls;
    }

    // true when name is the selected path itself or lies below it at a separator boundary
    private static boolean isUnderSelected(String name, String selected)
    {
        // A plain prefix test would put "/data/docsX/a" under "/data/docs"; with the boundary
        // check "/data/docs" and "/data/docs/a" qualify and "/data/docsX/a" does not. A selected
        // path that already ends in a separator accepts any name starting with it.
        if(!name.startsWith(selected))
            return false;
        if(name.length() == selected.length() || selected.endsWith("/") || selected.endsWith("\\"))
            return true;
        char c = name.charAt(selected.length());
        return c == '/' || c == '\\';
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to the type parameter is unchecked and erased, so the original throwable is
        // thrown as it is; the RuntimeException return type lets callers write throw
        // sneakyThrow(x) so the compiler sees the method end there.
        throw (T) thrown;
    }
}
