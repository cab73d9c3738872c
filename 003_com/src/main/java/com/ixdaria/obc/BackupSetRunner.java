package com.ixdaria.obc;

import javax.crypto.NoSuchPaddingException;
import com.ixdaria.obc.core.bset.file.ShadowCopy;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <b>This is the worker thread that runs one backup set.</b>
 * <li>
 * <ol>
 * <ol>
 * It runs pre- and post- commands
 * </ol>
 * <ol>
 * It optionally creates shadow copies of the volumes that are backed up.
 * </ol>
 * <ol>
 * It populates the local files folder with copies of the backed up files.
 * </ol>
 * <ol>
 * It populates the local block folder with numbered .dat block files.
 * </ol>
 * <ol>
 * It reports the start of the backup to the server.
 * </ol>
 * </li>
 */

public class BackupSetRunner extends BackupTask {
    /**
     * Cached flag for Windows NT or later.
     */
    private static final boolean verboseEnabled = SystemEnvironment.IS_WINDOWS_NT_OR_LATER;

    /**
     * Indicates whether created folders need their permissions changed. It is true on systems
     * other than Mac, Windows and NetWare.
     */
    private static boolean needsChmod =
        !SystemEnvironment.IS_MAC && !SystemEnvironment.IS_WINDOWS && !SystemEnvironment.IS_NETWARE;

    /**
     * Watcher thread that is started once the backup set begins.
     */
    private Thread ipcThread = new InterruptWatcher(this, "[Thread][ipcThread]");

    /**
     * Watcher thread that is started once shadow copy begins.
     */
    private Thread shadowCopyThread = new ShadowCopyWatcher(this, "[Thread][ShadowCopy]");

    /**
     * Listener that is added to the backup set event.
     */
    private EventListener backupSetListener = new ConsoleLogListener(this);

    /**
     * Cached flag for Windows 2000 or later.
     */
    private static final boolean traceEnabled = SystemEnvironment.IS_WINDOWS_2000_OR_LATER;

    /**
     * This is an internal flag that indicates whether or not the current backup set is stopped.
     */
    private boolean stopped = false;

    /**
     * This is an internal flag that indicates whether or not the current backup set completed the
     * backup process.
     */
    private boolean completed = false;

    /**
     * Timed latch used by the watcher threads.
     */
    private TimedLatch waitTimer = new TimedLatch();

    /**
     * Second timed latch used by the watcher threads.
     */
    private TimedLatch retryTimer = new TimedLatch();

    /**
     * This points to the configuration object for the backup set.
     */
    private BackupSet backupSetInfo;

    /**
     * Supplies the sequence value that is passed to every new block and to the log start request.
     */
    private SequenceCounter blockSizeHolder;

    /**
     * This is the session identifier that is sent with every block and request.
     */
    private String sessionId;

    /**
     * This is the tree of all files of the backup set. It is released at the end of the backup.
     */
    private DirectoryList fileTree;

    /**
     * This is a pointer to the thread that builds the file tree. We wait for it to complete before
     * we process the file list.
     */
    private Thread treeBuilderThread;

    /**
     * This is the shadow copy object for this backup set.
     */
    private ShadowCopy shadowCopy;

    /**
     * This is the relative directory that holds the IPC files of the backup sets.
     */
    private static final String ipcBackupSetDir = new StringBuffer().append("ipc").append(
        File.separator).append("BackupSet").toString();

    /**
     * This flag indicates whether or not shadow copy is enabled for the backup set.
     */
    private boolean shadowCopyEnabled;

    /**
     * This flag indicates whether or not shadow copy is allowed for this user.
     */
    private boolean shadowCopyAllowed;

    /**
     * This points to the folder that contains the IPC folders of the backup sets.
     */
    private File backupSetFolder;

    /**
     * This boolean flag indicate whether this backup job is a full backup job or not.
     */
    private boolean fullBackup;

    /**
     * This is the counter that indicates how many files have been processed by this backup set at
     * the current point in time.
     */
    protected int processedCount = 0;

    /**
     * This is the maximum number of bytes allowed inside of one backup block.
     */
    protected long maxBlockSize;

    /**
     * This is the host of the server that blocks are created for.
     */
    private String serverHost;

    /**
     * This is the key of the server that is passed to every block.
     */
    private String serverKey;

    /**
     * This is the backup set id that is passed to every block.
     */
    private static String backupSetId;

    /**
     * This is the current BackupBlock that this backup set is working on.
     */
    protected BackupBlock blockWriter;

    protected long bytesProcessed = 0;

    private int datFileCount = 0;

    /**
     * The folder that the .dat block files are written into.
     */
    protected File blockDir;

    /**
     * The folder that the copies of the backed up files are written into.
     */
    protected File filesDir;

    static Class stringClass;

    /**
     * Creates a runner for a backup set that is not a full backup.
     *
     * @param context
     *            The global BackupContext instance.
     * @param setId
     *            The id of the backup set.
     * @param backupDir
     *            The folder that holds the block and files folders.
     */
    public BackupSetRunner(BackupContext context, String setId, File backupDir) {
        this(context, setId, backupDir, false);
    }

    /**
     * Creates a runner for a backup set. This method has the same parameters as <code>
     * BackupSetRunner(BackupContext, String, File) </code> and also takes the following additional
     * parameter.
     *
     * @param fullBackup
     *            The flag that indicates whether it is a full backup job or not.
     */
    public BackupSetRunner(BackupContext context, String setId, File backupDir,
        boolean fullBackup) {
        super(context);

        backupSetInfo = context.getServerInfo().getBackupSet(setId);

        backupSetFolder = context.getBackupSetFolder();
        blockSizeHolder = new SequenceCounter();

        event.addListener(backupSetListener);

        shadowCopyEnabled = context.getServerInfo().getBackupSet(setId).isShadowCopy();
        shadowCopyAllowed = context.getServerInfo().isShadowCopyAllowed();

        this.fullBackup = fullBackup;

        ServerInfo serverInfo = context.getServerInfo();

        this.serverHost = serverInfo.getHost();
        this.serverKey = serverInfo.getKey();

        this.backupSetId = setId;

        blockDir = new File(backupDir, "block");
        filesDir = new File(backupDir, "files");

        maxBlockSize = this.backupSetInfo.getMaxBlockSize();
        sessionId = currentTimestamp();
    }

    /**
     * This is the main method of the backup set runner thread.
     */
    public final void run() {
        try {

            doBackup();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method runs the whole backup of the backup set.
     */
    private final void doBackup() throws NoSuchPaddingException, EncryptionException, IOException,
        IllegalAccessException, InstantiationException, InterruptedException,
        NoSuchMethodException, InvocationTargetException, InvalidKeyException,
        NoSuchAlgorithmException

    {
        // create base directories for future processing
        FileUtil.recreateDirectory(blockDir);
        // Both folders are emptied and recreated on every run, so block and file copies from an
        // earlier run are discarded and .dat numbering starts again at 1.
        FileUtil.recreateDirectory(filesDir);

        // Created before the outer try so that the outer finally block can always query it, even
        // after the early still-running return.
        shadowCopy = new ShadowCopy(event);

        if (SystemEnvironment.IS_WINDOWS) {
            if (!SystemEnvironment.IS_WINDOWS_9X) {
                // Backup privilege is requested only on NT-family Windows; Windows 9x is skipped.
                enableBackupPrivilege2(backupSetInfo);
            }
        }

        // Use the lowest thread priority possible so that we do not overwhelm
        // the user
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        String platform = SystemEnvironment.OS_DESCRIPTION + " (" +
            SystemEnvironment.getJavaVersion() + ")";

        String language = context.getSettings().getLanguage();

        // Logging the OS platform
        System.out.println(messages.getMessage(language, platform, "5.5.7.4"));

        // Check if the backup set is still running
        File ipcFilesDir = new File(backupSetFolder, ipcBackupSetDir);
        // The running marker is ipc/BackupSet/<set id>/running under the backup set folder.
        File ipcDir = new File(ipcFilesDir, backupSetInfo.getId());
        File isRunning = new File(ipcDir, "running");

        try {
            // A marker modified within the last 5 minutes (300000 ms) means another run of this
            // set is active. This run then waits 1 second, prints BS_STILL_RUNNING and returns
            // without starting the watcher. An older marker is treated as stale. The outer finally
            // block still runs on this return.
            if (isRunning.exists() &&
                (isRunning.lastModified() > System.currentTimeMillis() - 5 * 60 * 1000)) {
                TimedLatch timer = new TimedLatch();
                timer.await(1 * 1000);
                System.out.println("BS_STILL_RUNNING");

                return;
            } else {
                // Started only after the running check passes. A Thread can be started once, so
                // doBackup cannot run twice on the same runner.
                ipcThread.start();
            }

            // log the start of the backup set to the server
            logBackupStart();

            // run backup set pre-commands
            runPreCommands(backupSetInfo.getPreCommands());

            // Post-commands run in this try's finally block, so they follow even when shadow copy,
            // tree building or file processing throws. Pre-commands run outside this try, so a
            // failure there skips the post-commands.
            try {
                boolean isWinXPvistaXP = SystemEnvironment.IS_WINDOWS_XP_OR_LATER;

                // Shadow copy is enabled for the set but not allowed for the user. Print
                // SC_PAID_TO_ENABLE and continue without shadow copy.
                if (shadowCopyEnabled && (!shadowCopyAllowed) && isWinXPvistaXP) {
                    String paidShadowCopyEnabled = messages.getMessage("SC_PAID_TO_ENABLE");
                    System.out.println(paidShadowCopyEnabled);
                }

                if ((shadowCopyEnabled) && (shadowCopyAllowed) && isWinXPvistaXP) {
                    // This marker lives under the work folder and is not keyed by set id, so it is
                    // shared by every backup set.
                    String ipcShadowCopyDir = "ipc" + File.separator + "ShadowCopy";
                    File shadowCopyDir = new File(context.getWorkDir(), ipcShadowCopyDir);
                    File shadowCopyIsRunning = new File(shadowCopyDir, "running");

                    if (ShadowCopy.available) {
                        Collection backupPaths = backupSetInfo.getFilePaths();

                        // An empty path list skips shadow copy entirely, as does an empty volume
                        // list below.
                        if (backupPaths.size() != 0) {
                            ArrayList volumeList = buildVolumeList(backupPaths);

                            boolean isTimeoutDetected = false;
                            long startTime = System.currentTimeMillis();

                            if (volumeList.size() != 0) {
                                // wait until no other shadow copy is in progress
                                while (true) {
                                    // Polls the shared marker once a minute. A stop request
                                    // returns from doBackup; both finally blocks still run, and
                                    // completed stays false.
                                    if (stopped) {
                                        return;
                                    } else if ((System.currentTimeMillis() - startTime) >
                                            10 * 60 * 1000) {
                                        // timed out after 10 minutes
                                        isTimeoutDetected = true;
                                        // The 10-minute (600000 ms) limit is checked only between
                                        // 1-minute waits, so the real wait can run to about 11
                                        // minutes. After a timeout the backup continues without
                                        // shadow copy and logs SC_NORMAL_RUN.
                                        break;
                                    } else if (shadowCopyIsRunning.exists() &&
                                            (shadowCopyIsRunning.lastModified() >
                                                (System.currentTimeMillis() - 5 * 60 * 1000))) {
                                        System.out.println(messages
                                            .getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS"));
                                        System.out.println(messages.getMessage("SC_WAITING"));
                                        TimedLatch timer = new TimedLatch();
                                        timer.await(1 * 60 * 1000); // Wait for 1 minute
                                    } else {
                                        break;
                                    }
                                }

                                if (!isTimeoutDetected) {
                                    // The shadow copy watcher is started only here, when a
                                    // snapshot is about to be requested.
                                    shadowCopyThread.start();
                                    FileBase.prepareShadowCopy();
                                    shadowCopy.getVolumeShadowName(volumeList, fullBackup);
                                } else {
                                    event.fireLogInfoEvent(messages.getMessage("SC_NORMAL_RUN"));
                                }
                            }

                        }
                    }
                }

                // start the tree loader
                startTreeBuilder();
                // wait for the tree loader
                if (treeBuilderThread != null) {
                    // The tree must be fully built before processFileList reads it. The thread
                    // stays null when startTreeBuilder returned early on stop; processFileList
                    // then also returns before touching the tree.
                    treeBuilderThread.join();
                }

                // process all of the files
                try {
                    processAllFiles();
                } catch (Throwable e) {
                    throw e;
                }
            } finally {
                runPostCommands(backupSetInfo.getPostCommands());
            }

            // Also reached when a stop makes startTreeBuilder or processFileList return early.
            // Only the still-running check and the shadow copy wait return before this.
            completed = true;
            return;
        } finally {
            // Runs on every exit, including the BS_STILL_RUNNING return and exceptions.
            chmodRecursive(ipcFilesDir.getAbsolutePath());

            // fileTree is null when the run ended before startTreeBuilder created it.
            if (fileTree != null) {
                fileTree.release();
            }

            // finish the shadow copy whether or not the backup job was interrupted
            if (shadowCopy.IsSnapShotCreated()) {
                // Called only if a snapshot was actually created, whether the backup finished or
                // was interrupted.
                shadowCopy.SetBackupfinish(true);

            }

        }
    }

    /**
     * This method creates the file tree and starts the thread that builds it.
     */
    private final void startTreeBuilder() throws IOException {
        // abort now if the backup set is stopped
        if (stopped) {
            return;
        }

        // The tree is created and flushed on this thread before the loader thread starts; doBackup
        // joins that thread before anything reads the tree.
        SftIndexFile source = DirectoryList.createTree(backupSetInfo.getTreeRoot());
        fileTree = new DirectoryList(source, event);
        fileTree.flush();

        LocalTreeLoader treeBuilder = new LocalTreeLoader(this);
        treeBuilderThread = new Thread(treeBuilder, "Remote Tree Builder");
        treeBuilderThread.start();
    }

    /**
     * This method constructs an ArrayList object containing the drive letters of all logical
     * drives that should be shadow copied in this backup set.
     *
     * @param backupPaths
     *            A Collection containing all of the paths that should be backed up by this backup
     *            set.
     * @return An ArrayList containing only the drive letters of the drives that should be shadowed
     *         during the backup phase.
     */
    public final ArrayList buildVolumeList(Collection backupPaths) {
        // Each backup path selects at most one drive: the first logical drive whose UNC form is a
        // prefix of the path, or has the path as its prefix. The map keys remove duplicate drives,
        // so the result order follows HashMap iteration, not the input order. An empty collection
        // gives an empty list.
        ArrayList shadowVolumes = new ArrayList();
        Map selectedVolumes = new HashMap();

        // find all volumes that actually have files in the backup path
        Iterator iterator = backupPaths.iterator();
        String[] logicalDrives = DriveUtil.getLogicalDrives();
        String path;

        while (iterator.hasNext()) {
            path = (String) iterator.next();

            for (int x = 0; x < logicalDrives.length; x++) {
                String uncDrive = DriveUtil.getUNC(logicalDrives[x]);

                // this path does contain files inside a volume
                if ((path.startsWith(uncDrive)) || (uncDrive.startsWith(path))) {
                    selectedVolumes.put(uncDrive, "");
                    break;
                }
            }
        }

        // verify that each volume is valid
        Iterator volumeIterator = selectedVolumes.entrySet().iterator();
        Map.Entry volumeEntry;
        String good, bad;

        while (volumeIterator.hasNext()) {
            volumeEntry = (Map.Entry) volumeIterator.next();
            good = (String) volumeEntry.getKey();

            // Only drives of type 3 are kept, as the first two characters of the key. Every other
            // selected drive is logged with SC_VOL_ERROR and left out.
            if (DriveUtil.getDriveType(good) == 3) {
                shadowVolumes.add(good.substring(0, 2));
            } else {
                bad = messages.getMessage("SC_VOL_ERROR", good);
                event.fireLogWarnEvent(bad);
            }
        }

        // return the validated value
        return shadowVolumes;
    }

    /**
     * This method runs a recursive chmod on the given path where permissions need to be changed.
     */
    public final void chmodRecursive(String path) throws IOException, InterruptedException {
        // True on Mac and on every system that is neither Windows nor NetWare.
        if (needsChmod || SystemEnvironment.IS_MAC) {
            String[] chmodCommand = { "/bin/chmod", "-R", "777", path };
            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec(chmodCommand);
            // Blocks until the chmod process exits, so the caller continues only after the command
            // has finished.
            process.waitFor();
        }
    }

    /**
     * This method processes the file list with the NewFileItemBase block class.
     */
    protected final void processAllFiles() throws NoSuchPaddingException, EncryptionException,
        IOException, IllegalAccessException, InstantiationException, NoSuchMethodException,
        InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException {
        // The instance, built with empty strings and 0, is only used to obtain its class;
        // processFileList constructs the real blocks of that class by reflection.
        processFileList(new NewFileItemBase("", "", "", "", 0, context).getClass());
    }

    /**
     * Writes every file of the tree into numbered .dat blocks. It returns without creating a block
     * when stopped or when the tree is empty. A stop inside the loop returns without writing the
     * partly filled block.
     */
    protected final void processFileList(Class processClass) throws NoSuchPaddingException,
        EncryptionException, IOException, IllegalAccessException, InstantiationException,
        NoSuchMethodException, InvocationTargetException, InvalidKeyException,
        NoSuchAlgorithmException

    {
        // abort now if the backup set is stopped
        if (stopped) {
            return;
        }

        // open an iterator of all files in the tree
        Iterator allFilesIterator = fileTree.getAllIterator();

        if (!allFilesIterator.hasNext()) {
            // nothing to do if there are no files
            return;
        }

        // recreate base directories
        if (!blockDir.exists()) {
            // Recreated only if they disappeared after doBackup created them.
            FileUtil.makeDirectory(blockDir, true);
        }
        if (!filesDir.exists()) {
            FileUtil.makeDirectory(filesDir, true);
        }

        // Construct a new BackupBlock of the given class.
        if (stringClass == null) {
            // Cached in a static field shared by all runners and filled on first use.
            stringClass = classForName("java.lang.String");
        }

        // getConstructor matches parameter types exactly. The class needs a public constructor
        // taking (String, String, String, String, int, <runtime class of context>); one declared
        // with a supertype of the context class is not found.
        Class[] paramTypes = new Class[] { stringClass, stringClass, stringClass, stringClass,
                Integer.TYPE, context.getClass() };
        // Every new block takes the next sequence value; logBackupStart has already consumed one.
        Object[] paramValues = new Object[] { serverHost, serverKey, backupSetInfo.getId(), sessionId,
                new Integer(blockSizeHolder.nextValue()), context };

        blockWriter = (BackupBlock) processClass.getConstructor(paramTypes).newInstance(paramValues);

        // define the constants that the while loop plans to use
        String path, file;

        // loop through all files that are supposed to be backed up, one at a
        // time. If at any point the user requests that the backup stop, this
        // loop dies
        while (allFilesIterator.hasNext()) {
            // abort now if the backup set is stopped
            if (stopped) {
                return;
            }

            // call System.gc() every 128 files if this is Java 1.3
            if (SystemEnvironment.IS_JAVA_13) {
                // processedCount advances only on Java 1.3. There, (processedCount & 127) == 0
                // triggers a collection on the 128th, 256th, 384th file and so on.
                processedCount++;

                if ((processedCount & 127) == 0) {
                    System.gc();
                }
            }

            // extract the details about the current job
            NewFileJob recordItem = (NewFileJob) allFilesIterator.next();
            path = recordItem.getPath();
            file = recordItem.getFileName();

            // locked files are added as "T" entries only
            if (recordItem.isLocked()) {

                // A locked file gets a "T" entry with size, time and context date 0, and no file
                // data.
                backupFile(processClass, path, file, "BS_NEW_FILE_PROCESS", "T", 0, 0, "",
                    recordItem.getInstance(), recordItem.getDatabaseType(), 0);

            } else {
                // create fork file as backup source to keep fork data
                if (BackupContext.forkFileEnabled) {
                    // Named with a leading underscore inside the set's temp folder; an existing
                    // file of that name is reused.
                    File forkFile = getTempFile(new File(path).getName());

                    if (!forkFile.exists()) {
                        forkFile.createNewFile();
                    }

                    // get the fork file data size
                    macUtil.getDataSize(path);

                    // build fork file
                    macUtil.buildForkFile(path, forkFile.getAbsolutePath());

                }

                boolean fileSizeMorethan2GB = false;

                // check whether the file is larger than the threshold
                if (recordItem.getSize() > backupSetInfo.getBlockThreshold() &&
                        recordItem.getSize() > 0) {
                    fileSizeMorethan2GB = true;
                }

                // Only a full-backup set sends a file above the threshold through a temporary
                // file.
                boolean viaTmpFile = backupSetInfo.isFullBackup() && fileSizeMorethan2GB;

                // write the file to a block
                try {
                    if (viaTmpFile) {
                        // Create a temporary file to temporary store the
                        // file content
                        File tmpFile = backupSetInfo.createTempFile();

                        try {
                            backupFileViaTemp(processClass, path, file, "BS_NEW_FILE_PROCESS",
                                viaTmpFile, tmpFile, "F", recordItem.getSize(),
                                recordItem.getLastModified(), "", recordItem.getInstance(),
                                recordItem.getDatabaseType(), recordItem.getSize());

                            // The checksum entry uses the temporary file's path, length and time,
                            // while the data entry above uses the original path and recorded size.
                            checksumFile(processClass, tmpFile.getPath(), file, tmpFile.length(),
                                tmpFile.lastModified(), "");

                        } finally {
                            // The temporary file is deleted even when writing or checksumming
                            // fails.
                            tmpFile.delete();
                        }
                    } else {
                        backupFile(processClass, path, file, "BS_NEW_FILE_PROCESS", "F",
                            recordItem.getSize(), recordItem.getLastModified(), "",
                            recordItem.getInstance(), recordItem.getDatabaseType(),
                            recordItem.getSize());
                    }
                } catch (FileNotFoundException e) {
                    // A file removed after the tree was built is reported and skipped. Any other
                    // Exception is reported per file and the loop goes on. Errors are not caught
                    // here.
                    String fileRemoveAfterBackupStart = messages.getMessage(
                        "BS_FILE_REMOVED_AFTER_BACKUP_STARTED", file);
                    System.out.println(fileRemoveAfterBackupStart);
                } catch (Exception t) {
                    String newFileProcessError = messages.getMessage("BS_PROCESS_NEW_FILE_ERROR",
                        file, t.getMessage());
                    System.out.println(newFileProcessError);
                }

            } // end if

        } // end while loop

        // Write out the last block if it holds any files
        if (!blockWriter.hasNoFiles()) {
            // The last block is written only if it holds a file. The name is (datFileCount + 1)
            // masked to 24 bits: a count of 4 writes 5.dat, and a count of 16777215 writes 0.dat.
            System.out.println("Create " + ((datFileCount + 1) & 0xFFFFFF) + ".dat");
            OutputStream totalFileOut = new BufferedOutputStream(new FileOutputStream(new File(
                blockDir, ((datFileCount + 1) & 0xFFFFFF) + ".dat")));

            try {
                blockWriter.writeTo(totalFileOut);
            } finally {
                totalFileOut.close();
            }

            datFileCount++;
        } // end if

    }

    /**
     * This helper method adds the checksum entry of a file to the blocks.
     */
    private final void checksumFile(Class processClass, String fullPath, String filePath,
        long length, long lastModifiedTime, String operation) throws NoSuchPaddingException,
        EncryptionException, IOException, IllegalAccessException, InstantiationException,
        NoSuchMethodException, InvocationTargetException, InvalidKeyException,
        NoSuchAlgorithmException {
        boolean updateOffset = false;

        // "DeltaChk" gives a "CD" entry and any other operation a "C" entry. Both read through the
        // checksum stream with no temporary file. processFileList always passes "", so it gets
        // "C".
        if ("DeltaChk".equals(operation)) {
            String runningFileUpdateMessage = messages.getMessage("BS_CHECKSUM_FILE_PROCESS");
            writeFileData(processClass, fullPath, filePath, runningFileUpdateMessage,
                updateOffset, null, "CD", false, true, length, lastModifiedTime, "", "", "",
                length);
        } else {
            String runningFileUpdateMessage = messages.getMessage("BS_CHECKSUM_FILE_PROCESS");
            writeFileData(processClass, fullPath, filePath, runningFileUpdateMessage,
                updateOffset, null, "C", false, true, length, lastModifiedTime, "", "", "",
                length);
        }
    }

    /**
     * This helper method adds a file to the blocks.
     */
    private final void backupFile(Class processClass, String fullPath, String filePath,
        String jobType, String operation, long length, long modifyTime, String dbVendor,
        String instance, String dbName, long contextDate) throws NoSuchPaddingException,
        EncryptionException, IOException, IllegalAccessException, InstantiationException,
        NoSuchMethodException, InvocationTargetException, InvalidKeyException,
        NoSuchAlgorithmException

    {
        boolean updateOffset = false;

        // Plain entries never force a backup and never checksum by block.
        writeFileData(processClass, fullPath, filePath, jobType, updateOffset, null,
            operation, false, false, length, modifyTime, dbVendor, instance, dbName, contextDate);
    }

    /**
     * This helper method adds a file to the blocks, passing the temporary file along.
     */
    private final void backupFileViaTemp(Class processClass, String fullPath, String filePath,
        String jobType, boolean viaTmpFile, File tmpFile, String operation, long fileSize,
        long modifyTime, String dbVendor, String instance, String dbName, long contextDate)
        throws NoSuchPaddingException, EncryptionException, IOException, IllegalAccessException,
        InstantiationException, NoSuchMethodException, InvocationTargetException,
        InvalidKeyException, NoSuchAlgorithmException

    {
        // viaTmpFile is passed on as updateCurrentFile, so the temporary path always passes true.
        writeFileData(processClass, fullPath, filePath, jobType, viaTmpFile,
            tmpFile, operation, false, false, fileSize, modifyTime, dbVendor, instance, dbName,
            contextDate);
    }

    /**
     * This method copies a file into the files folder and writes its data into the blocks,
     * starting a new .dat block whenever the current one is full.
     */
    private final void writeFileData(Class processClass, String fullPath, String filePath,
        String jobType, boolean updateCurrentFile, File tmpFile, String operation,
        boolean forceBackup, boolean isChecksumByBlock, long fileSize, long modifyTime,
        String dbVendor, String instance, String dbName, long contextDate)
        throws NoSuchPaddingException, EncryptionException, IOException, IllegalAccessException,
        InstantiationException, NoSuchMethodException, InvocationTargetException,
        InvalidKeyException, NoSuchAlgorithmException

    {
        // Starts at 1 and rises by one each time the file spills into a new block. Each part of
        // the file carries the fork id of its block.
        long forkId = 1;

        long spaceLeft = maxBlockSize - blockWriter.getSize();

        long fileSizeLeft;

        // deleted and inactive entries take their size from the file itself
        if ("D".equals(operation) || "I".equals(operation)) {
            fileSizeLeft = (new File(fullPath).length());
        } else {
            fileSizeLeft = fileSize;
        }

        byte[] data = new byte[8192];
        int bytesRead;
        int arrayOffset;
        int bytesLeft;

        // constructor for every further block that this file needs
        if (stringClass == null) {
            stringClass = classForName("java.lang.String");
        }

        Class[] paramTypes = new Class[] { stringClass, stringClass, stringClass, stringClass,
                Integer.TYPE, context.getClass() };
        // The constructor for every further block this file needs, found with the same exact-type
        // signature as in processFileList.
        Constructor fieldsBlockConstructor = processClass.getConstructor(paramTypes);

        // define the constants that the while loop intends to use
        ThrottledStream throttledStream = null;
        FieldLengthParamList currentParamList = null;

        try {
            // Every entry written here carries sequence number -1.
            int sequenceNumber = -1;

            if ("T".equals(operation)) {

                File txtTempLog = toFilesPath(filePath);
                FileUtil.makeDirectory(txtTempLog, true);

                // The entry carries no data, with time and size both 0.
                FieldLengthParamList paramList = new FieldLengthParamList(filePath, sessionId,
                    0L, "0", "400", forkId, 0L, operation, -1, dbVendor, instance, dbName, 0L);

                System.out.println("adding " + filePath + " to " + ((datFileCount + 1) & 0xFFFFFF) +
                        ".dat");

                // If the entry does not fit, the current block is written as the next .dat and a
                // fresh block is started. The entry is then added in all cases, even if it is
                // larger than an empty block.
                if (paramList.getSize() > spaceLeft) {

                    // the entry does not fit, so write out the current block first
                    System.out.println("Create " + ((datFileCount + 1) & 0xFFFFFF) + ".dat");
                    OutputStream totalFileOut = new BufferedOutputStream(new FileOutputStream(
                        new File(blockDir, ((datFileCount + 1) & 0xFFFFFF) + ".dat")));

                    try {
                        blockWriter.writeTo(totalFileOut);
                    } finally {
                        totalFileOut.close();
                    }

                    datFileCount++;

                    blockWriter = (BackupBlock) fieldsBlockConstructor.newInstance(serverHost,
                        serverKey, backupSetInfo.getId(), sessionId, new Integer(blockSizeHolder.nextValue()),
                        context);

                    spaceLeft = maxBlockSize - blockWriter.getSize();
                }

                blockWriter.addFile(paramList);
                spaceLeft -= paramList.getSize();
            } else {
                // copy actual file to files
                FileUtil.copyFile(new File(filePath), toFilesPath(filePath));

                // define all necessary local parameters
                ThrottledStream realStream;

                // forceBackup is false on every call from this class, so only the checksum and
                // plain streams are reached here.
                if (forceBackup) {
                    realStream = new CheckedStreamReader(fullPath, fileSize, context
                        .getBlockKey());
                } else {
                    if (isChecksumByBlock) {
                        realStream = new ChecksumInputStream(fullPath, fileSize, context
                            .getBlockKey());
                    } else {
                        realStream = backupSetInfo.openFileStream(fullPath, fileSize);
                    }
                }

                throttledStream = realStream;
                bytesRead = 0;
                arrayOffset = 0;
                bytesLeft = 8192;

                String compressedSize;

                // The compressed size code follows the same choice as the stream above.
                if (forceBackup) {
                    compressedSize = "0";
                } else {
                    if (isChecksumByBlock) {
                        compressedSize = "8193";
                    } else {
                        compressedSize = backupSetInfo.getCompression().getCode();
                    }
                }

                // Every part of the file records the full file size, not the bytes left.
                currentParamList = new FieldLengthParamList(filePath, sessionId, modifyTime,
                    compressedSize, "400", forkId,
                    fileSizeLeft,
                    operation, sequenceNumber, dbVendor, instance, dbName, contextDate);

                // Counts only data bytes; entry overhead is not subtracted.
                long bytesAvailable = maxBlockSize - blockWriter.getSize();

                // loop through entire input stream copying all data to
                // the individual block file
                while ((bytesRead = throttledStream.readChunk(data, arrayOffset, bytesLeft)) != -1) {
                    // abort now if the backup set is stopped
                    if (stopped) {
                        // A stop returns without adding the partial entry; the finally block still
                        // flushes the stream.
                        return;
                    }

                    // nothing was read this time
                    if (bytesRead == 0) {
                        // Zero-byte reads are retried with the same offset.
                        continue;
                    }

                    // On Java 1.3 this collects on every chunk while forkId is a multiple of 128,
                    // for example while writing the 128th part of a file.
                    if (SystemEnvironment.IS_JAVA_13 && (forkId & 127) == 0) {
                        System.gc();
                    }

                    // Reads accumulate until the 8192-byte buffer is full. For example, reads of
                    // 3000, 3000 and 2192 bytes advance the offset to 3000, then 6000, and the
                    // third read appends all 8192 bytes at once.
                    if ((arrayOffset + bytesRead) < bytesAvailable) {
                        // keep filling the buffer until it is full
                        if (bytesRead < bytesLeft) {
                            bytesLeft -= bytesRead;
                            arrayOffset += bytesRead;
                            continue;
                        } else {
                            // the buffer is full, add it to the current entry
                            currentParamList.appendData(data, 0, arrayOffset + bytesRead);
                            currentParamList.setCompressedSize(throttledStream.getBytesTransferred());
                            // Appended bytes reduce the space left in the current block.
                            bytesAvailable -= (arrayOffset + bytesRead);
                        }
                    } else {
                        // the block is full: add the entry, write out the block and continue the
                        // file in a new block with the next fork id

                        int percent = (int) (throttledStream.getProgress() * 100);

                        System.out.println("adding " + percent + "% of " + filePath + " to " +
                                ((datFileCount + 1) & 0xFFFFFF) + ".dat");

                        // The entry is added without the chunk now in the buffer; that chunk opens
                        // the next part instead. For example, with 5000 bytes available, a buffer
                        // of 3000 plus a read of 2500 bytes gives 5500. That is not below 5000, so
                        // the 5500 bytes start the entry in the new block.
                        blockWriter.addFile(currentParamList);

                        System.out.println("Create " + ((datFileCount + 1) & 0xFFFFFF) + ".dat");
                        OutputStream totalFileOut = new BufferedOutputStream(new FileOutputStream(
                            new File(blockDir, ((datFileCount + 1) & 0xFFFFFF) + ".dat")));

                        try {
                            blockWriter.writeTo(totalFileOut);
                        } finally {
                            totalFileOut.close();
                        }

                        datFileCount++;

                        blockWriter = (BackupBlock) fieldsBlockConstructor.newInstance(serverHost,
                            serverKey, backupSetInfo.getId(), sessionId,
                            new Integer(blockSizeHolder.nextValue()), context);

                        forkId++;

                        currentParamList = new FieldLengthParamList(filePath, sessionId, modifyTime,
                            compressedSize, "400", forkId,
                            fileSizeLeft,
                            operation, sequenceNumber, dbVendor, instance, dbName, contextDate);

                        currentParamList.appendData(data, 0, arrayOffset + bytesRead);
                        currentParamList.setCompressedSize(throttledStream.getBytesTransferred());

                        bytesAvailable = maxBlockSize - blockWriter.getSize() -
                            (arrayOffset + bytesRead);
                    } // end of if then else clause dealing with writing the files out

                    // The buffer is reset only after its bytes were appended to an entry.
                    arrayOffset = 0;
                    bytesLeft = 8192;
                }

                // add the remaining data and the entry to the block
                int percent = (int) (throttledStream.getProgress() * 100);

                System.out.println("adding " + percent + "% of " + filePath + " to " +
                        ((datFileCount + 1) & 0xFFFFFF) + ".dat");

                // Appends what is still in the buffer, possibly nothing. A zero-length file still
                // gets one entry. The entry stays in the current block until a later spill or the
                // final write in processFileList.
                currentParamList.appendData(data, 0, arrayOffset);
                currentParamList.setCompressedSize(throttledStream.getBytesTransferred());
                currentParamList.setChecksum(throttledStream.getBytesTotal());
                blockWriter.addFile(currentParamList);

            } // end if
        } finally {
            if (throttledStream != null) {
                // Runs on a normal end, on a stop return and on an exception, but only once a
                // stream was opened.
                throttledStream.flushStream();
            }
        }
    }

    /**
     * This returns the location of the given file path under the files directory.
     *
     * @param filePath
     *            the path of the file to place under the files directory.
     */
    private final File toFilesPath(String filePath) {
        // slash sanity check
        if (SystemEnvironment.IS_WINDOWS && (filePath.indexOf("/") != -1)) {
            // Separators are converted to the local style before the path is placed under the
            // files folder.
            filePath = StringUtil.replace(filePath, "/", "\\");
        }

        if (!SystemEnvironment.IS_WINDOWS && (filePath.indexOf("\\") != -1)) {
            filePath = StringUtil.replace(filePath, "\\", "/");
        }

        // For example, "C:\Data\a.txt" becomes files\C_\Data\a.txt, and "/home/a.txt" becomes
        // files/home/a.txt. Only one leading separator is removed. Nothing is changed when the
        // files folder path is empty.
        if (!"".equals(filesDir.getPath())) {
            // substitute the C: with C_
            filePath = StringUtil.replace(filePath, ":", "_");
            // remove the leading '/' or '\' so that the path stays relative
            if (filePath.startsWith("/") || filePath.startsWith("\\")) {
                filePath = filePath.substring(1);
            }
        }

        // return the value as a file object
        return new File(filesDir, filePath);
    }

    /**
     * This method gives chance to access the backup set id
     */
    public final static String getBackupSetId() {
        // Static: returns the id given to the last constructed runner, or null before any runner
        // is constructed.
        return backupSetId;
    }

    /**
     * This method reports the start of the backup to the server. If the server does not reply
     * with an OK, an interrupted by system event is fired.
     */
    private final void logBackupStart() {
        // abort now if the backup set is stopped
        if (stopped) {
            return;
        }

        try {
            // get the login credentials of the current user
            RemoteFileEntry entry = context.getRemoteFileEntry();
            String host = entry.getHost();
            String authKey = entry.getAuthKey();

            // Consumes one sequence value, so the first block gets the next one.
            InputStream responseStream = new LogStartBackupRequest(host, authKey, backupSetInfo
                .getId(), sessionId, blockSizeHolder.nextValue(), context).getResponse();

            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));

            // Only the first reply line is compared, exactly. Any other line, a null from an empty
            // reply, or any exception fires an interrupted by system event instead of throwing.
            String backupReplyStatus;
            try {
                backupReplyStatus = reader.readLine();
            } finally {
                reader.close();
            }

            if (!"<Reply><OK/></Reply>".equals(backupReplyStatus)) {
                throw new Exception(backupReplyStatus);
            }
        } catch (Exception e) {
            String startLogError = messages.getMessage("BS_LOG_START_ERROR", e.getMessage());

            // fire the interrupt event
            event.fireInterruptedBySystemEvent(startLogError);
        }
    }

    /**
     * This helper method returns the temporary file for the given file name inside the temporary
     * folder of the backup set, creating that folder if needed.
     *
     * @param fileName
     *            the name of the file
     */
    public final File getTempFile(String fileName) {
        // add an underscore to prevent name conflicts
        fileName = "_" + fileName;

        String tempPath = backupSetInfo.getTempDir().getAbsolutePath();
        File workDir = new File(tempPath);

        if (!workDir.exists()) {
            IdMapping.debugMethod("RequestGenerator", "getTempFile mkdirs", workDir
                .getAbsolutePath());
            // Only the folder is created; the file itself is not.
            FileUtil.makeDirectory(workDir, true);
            IdMapping.debugMethod("RequestGenerator", "finish getTempFile mkdirs", workDir
                .getAbsolutePath());
        }

        File tempFile = new File(workDir, fileName);
        return tempFile;
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an unchecked Error, so callers need no throws
            // clause for it.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
