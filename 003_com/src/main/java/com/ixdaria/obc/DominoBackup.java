/*
 * Backs up one Domino server as part of a backup set. setLogging attaches a listener to the shared
 * BackupSetEvent, and in incremental mode it first copies the ini file and walks the data tree. It
 * then spools the archived transaction logs and detaches the listener in a finally block.
 * backupDir recurses through LotusBackupManager listings, sending box, nsf and ntf files to
 * backupDb and other selected files to copyDbFile. Each target name comes from DirectoryCleaner
 * using the resolved path and this run's timestamp. A static cancel flag is checked at the start
 * of each stage and between files.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.lotus.LotusFile;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import com.ixdaria.afc.util.VersionedFile;

/**
 * Class for performing backup of a single Lotus Domino Server as part of a backup set.
 */
public class DominoBackup extends LotusDatabaseBase
{
    /** Data directory name for the dummy Domino folder structure (used in filter rule checking). */
    public static final String DATA_DIR_PATH = "Lotus Domino" + File.separator + "Data";

    /** Data file extensions (used to test whether a file is a Domino database file). */
    public static final String[] DATA_FILE_EXTENSIONS = {"box", "nsf", "ntf"};
    /**
     * Fixed-size list view over DATA_FILE_EXTENSIONS; isDataFile tests membership with equals
     * against exactly these three strings, which carry no leading dot.
     */
    public static final List DATA_FILE_EXTENSION_LIST = Arrays.asList(DATA_FILE_EXTENSIONS);

    /**
     * Registered on the event only while setLogging runs and removed in its finally block; it is
     * built with a reference to this instance.
     */
    private AbstractLogListener eventListener = new VersionChangeListener(this);

    /**
     * Static, so one flag governs every instance; setLogging clears it on entry and each stage
     * returns early once it is true, while volatile makes a value set from another thread visible
     * to the running loop.
     */
    private static volatile boolean cancelled = false;

    /**
     * Full path of the server ini file; an empty string makes backupIni skip, and backupDir
     * compares full file paths against it to keep the ini out of copyDbFile.
     */
    protected String iniFilePath = "";
    protected String dataDir = "";
    protected String dataDirRelative = "";
    /**
     * Absolute transaction log directory from the manager; backupDir skips the subtree equal to
     * it, since backupTransactionLogs handles the logs.
     */
    protected String transactionLogDir = "";
    protected String transactionLogDirRelative = "";

    /**
     * Run timestamp in milliseconds, used to derive versioned target names and the log suffix
     * through DirectoryCleaner.
     */
    protected long timestamp;

    private BackupSetEvent event;
    private BackupSet backupSet;
    private DirectoryCleaner archiveHelper;
    private LotusBackupManager lotusManager;

    /** Creates a DominoBackup instance. */
    public DominoBackup(String dataDir, long timestampMs, String iniFilePath, BackupSet backupSet, BackupSetEvent event, String nodtsPath)
    throws LotusExpt
    {
        super(dataDir);

        archiveHelper = new DirectoryCleaner();

        this.event = event;
        this.timestamp = timestampMs;
        this.iniFilePath = iniFilePath;
        this.backupSet = backupSet;

        // The lines after this depend on lotusManager being set, because getDatabaseName delegates
        // to it.
        lotusManager = LotusBackupManager.getDominoManager(backupSet.getDominoServer(), nodtsPath);
        // Replaces the dataDir argument with the manager's value; all later path building in
        // backupDir and isTransactionLogPath uses this one.
        this.dataDir = lotusManager.getDataDir();
        dataDirRelative = this.getPathFor(this.dataDir);
        transactionLogDir = this.getDatabaseName();
        transactionLogDirRelative = this.getPathFor(transactionLogDir);
    }

    /**
     * Applies the given age in milliseconds to the files of the default path.
     * @param maxAgeMs the time in milliseconds
     */
    public final void setTimeout(long maxAgeMs) {
        String mainFolder = this.getDefaultPath();
        // A null or empty default path means there is nothing to expire, so the method returns
        // without touching the file system.
        if ((mainFolder == null) || "".equals(mainFolder))
            return;
        FileUtil.expireFiles(new File(mainFolder), maxAgeMs, false);
    }

    /**
     * Wrapper method for backing up a Lotus Domino server.
     * @param isIncr whether to also back up the ini file and the databases before the transaction logs
     * @throws LotusBackupException
     */
    public final void setLogging(boolean isIncr)
    throws LotusBackupException {
        // Clears any cancel request left from an earlier run; since the flag is static this clears
        // it for every other instance too.
        cancelled = false;
        // Attached before any work so the listener sees every event fired below; the finally block
        // detaches it even when backupIni throws.
        event.addListener(eventListener);
        try {
            // With isIncr false only the transaction logs are handled; with true the ini file and
            // the full data tree come first.
            if (isIncr) {
                this.backupIni();

                String message = messages.getMessage("BS_LOTUS_DOMINO_BACKUP_UPDATED_START", getBasePath());
                event.fireLogInfoEvent(message);
                // Each progress message goes to the info listener, to the backup log as a
                // KeyValueEntry with an empty value and index -1, and to the local log; this
                // pattern recurs throughout the class.
                KeyValueEntry logEntry = new KeyValueEntry();
                logEntry.key = message;
                logEntry.value = "";
                logEntry.index = -1;
                event.fireLogBackupEvent(logEntry);
                event.fireLogLocalInfoEvent(message);
                // An empty relative path starts the walk at the data directory root.
                backupDir("", isIncr);

                message = messages.getMessage("BS_LOTUS_DOMINO_BACKUP_UPDATED_END");
                event.fireLogInfoEvent(message);
                logEntry = new KeyValueEntry();
                logEntry.key = message;
                logEntry.value = "";
                logEntry.index = -1;
                event.fireLogBackupEvent(logEntry);
                event.fireLogLocalInfoEvent(message);
            }
            // Runs in both modes, after the data tree when isIncr is true.
            backupTransactionLogs(isIncr);
        }
        catch (IOException e) {
            // backupIni is the only call in the try block that declares IOException; it is wrapped
            // so callers get a LotusBackupException with the original as cause.
            throw new LotusBackupException(e.getMessage(), e);
        }
        finally {
            event.removeListener(eventListener);
        }
    }


    /** Backup all of the databases and templates belonging to the directory. */
    public final void backupDir(String relativePath, boolean isIncr)
    {

        // Checked on every recursive call, so a cancel stops the descent at the next directory.
        if (cancelled == true) {
            return;
    }

        // The transaction log directory is left to backupTransactionLogs and not walked here.
        if (this.isTransactionLogPath(relativePath)) {
            return;
        }
        // Selection key in the dummy tree: relativePath "mail" gives "Lotus Domino" + separator +
        // "Data" + separator + "mail", and the root stays DATA_DIR_PATH.
        String relFilePath = DATA_DIR_PATH;
        if (!"".equals(relativePath))
            relFilePath += File.separator + relativePath;

        // The on-disk directory that filter rules are matched against, built from the manager's
        // dataDir and the relative path.
        String dirPath = StringUtil.trimEnd(dataDir, File.separator) + File.separator + relativePath;
        boolean isFilterIncl = FilterRule.matchesAnyPath(backupSet.getFilters(), dirPath);
        // A directory is listed only when it is selected itself, has a selected child, or matches
        // a filter; otherwise its whole subtree is skipped.
        if (backupSet.isSelected(relFilePath) || backupSet.hasSelectedChild(relFilePath) || isFilterIncl) {

            LotusFile[] fileList = lotusManager.listFiles(relativePath);

            // A null listing ends this directory quietly.
            if (fileList == null) {
                return;
            }

            for (int i = 0; i < fileList.length; i++) {

                // Also checked per entry, so a cancel takes effect between files and not only
                // between directories.
                if (cancelled == true) {
                    return;
            }

                // Each entry has its own try, so a failure on one file is logged and the loop
                // continues with the next.
                try
                {
                    if (fileList[i].isDir())
                    {
                        // Recurses with the entry's path relative to the data directory, which
                        // becomes the next relativePath.
                        backupDir(fileList[i].getRelativeFilePath(), isIncr);
                    }
                    else if (isDataFile(fileList[i]))
                    {
                        // Databases are backed up through the manager only in incremental mode;
                        // otherwise they are neither backed up nor copied.
                        if (isIncr)
                            backupDb(fileList[i]);
                    }
                    else if (!fileList[i].getFullPath().equals(iniFilePath))
                    { // not db file and not the ini file
                        // Non-database files other than the ini file go to copyDbFile instead of
                        // the database backup call.
                        copyDbFile(fileList[i]);
                    }
                }
                catch (Exception e)
                {
                    event.fireLogErrorEvent("[DominoBackupManager.backupDir] Error=" + e.getMessage());
                }
            }
        }
        }

    /** Backup a Lotus Domino database.
     * @param file LotusFile the Lotus Domino database */
    protected final void backupDb(LotusFile file)
    {
        if (cancelled == true) {
            return;
        }

        // Null entries and directories are ignored.
        if (file == null || file.isDir()) {
            return;
        }

        String relFilePath = DATA_DIR_PATH + File.separator + file.getRelativeFilePath();
        // The file itself must be selected; a directory listed only because a child is selected or
        // a filter matched does not select its files.
        if (backupSet.isSelected(relFilePath) == false)
            return;
        // continue with backup
        String toItemPath = resolvePath(file.getFullPath());
        // The target's parent folder is created first so the manager can write the versioned
        // backup into it.
        File toParent = new File(toItemPath).getParentFile();
        if (toParent.exists() == false) {
            FileUtil.mkdirs(toParent, true); // create folder if it doesn't exist
        }

        // archiveHelper derives the name the manager writes to from the resolved path and the run
        // timestamp.
        String dbPathNew = archiveHelper.getAddName(toItemPath, timestamp);
        File dbBackupFile = new File(dbPathNew);
        String message = messages.getMessage("BS_LOTUS_DOMINO_START_BACKUP_DB", file.getFullPath());
        event.fireLogInfoEvent(message);
        KeyValueEntry logEntry = new KeyValueEntry();
        logEntry.key = message;
        logEntry.value = "";
        logEntry.index = -1;
        event.fireLogBackupEvent(logEntry);
        event.fireLogLocalInfoEvent(message);
        // The manager answers with a result code string: success and not-logged are reported as
        // information, including to the server log, and any other code is translated and reported
        // as a local error.
        String result = lotusManager.backupDB(file.getRelativeFilePath(), dbPathNew, timestamp);
        if ("AFC_LOTUS_SUCCESS".equals(result)) {
            message = messages.getMessage("BS_LOTUS_DOMINO_BACKUP_DB_SUCCESS", file.getFullPath(), getBasePath());
            event.fireLogInfoEvent(message);
            logEntry = new KeyValueEntry();
            logEntry.key = message;
            logEntry.value = "";
            logEntry.index = -1;
            event.fireLogBackupEvent(logEntry);
            event.fireLogLocalInfoEvent(message);
            event.fireLogServerInfoEvent(message);
        }
        else if ("AFC_LOTUS_ERR_DB_NOT_LOGGED".equals(result)) {
            message = messages.getMessage("BS_LOTUS_DOMINO_BACKUP_DB_NOT_LOGGED", file.getFullPath(), getBasePath());
            event.fireLogInfoEvent(message);
            logEntry = new KeyValueEntry();
            logEntry.key = message;
            logEntry.value = "";
            logEntry.index = -1;
            event.fireLogBackupEvent(logEntry);
            event.fireLogLocalInfoEvent(message);
            event.fireLogServerInfoEvent(message);
        }
        else {
            message = messages.getMessage("BS_LOTUS_DOMINO_BACKUP_DB_UNKNOWN_ERROR", file.getFullPath(), translateError(result));
            event.fireLogErrorEvent(message);
            logEntry = new KeyValueEntry();
            logEntry.key = message;
            logEntry.value = "";
            logEntry.index = -1;
            event.fireLogBackupEvent(logEntry);
            event.fireLogLocalErrorEvent(message);
        }
    }

    /** Copy a Lotus Domino database file.
     * @param file LotusFile the Lotus Domino database */
    protected final void copyDbFile(LotusFile file)
    {
        if (cancelled == true) {
            return;
    }

        if (file == null || file.isDir()) {
            return;
        }

        String relFilePath = DATA_DIR_PATH + File.separator + file.getRelativeFilePath();
        if (backupSet.isSelected(relFilePath) == false)
            return;
        // continue with backup
        String toItemPath = resolvePath(file.getFullPath());
    // The source modification time is read here and later passed to copyFile together with the
    // target name.
    long lastModified = file.getLastModified();

        File toParent = new File(toItemPath).getParentFile();
        if (toParent.exists() == false) {
            FileUtil.mkdirs(toParent, true); // create folder if it doesn't exist
        }
        String dbPathNew = archiveHelper.getAddName(toItemPath, timestamp);
        // Unlike backupDb, the start message here goes only to the info listener, not to the
        // backup or local log.
        String message = messages.getMessage("BS_LOTUS_DOMINO_START_BACKUP_DB", file.getFullPath());
        event.fireLogInfoEvent(message);
        String result = lotusManager.copyFile(file.getRelativeFilePath(), dbPathNew, lastModified);
        if ("AFC_LOTUS_SUCCESS".equals(result)) {
            message = messages.getMessage("BS_LOTUS_DOMINO_COPY_FILE_SUCCESS", file.getFullPath(), getBasePath());
            event.fireLogInfoEvent(message);
            KeyValueEntry logEntry = new KeyValueEntry();
            logEntry.key = message;
            logEntry.value = "";
            logEntry.index = -1;
            event.fireLogBackupEvent(logEntry);
            event.fireLogLocalInfoEvent(message);
            event.fireLogServerInfoEvent(message);
        }
        else {
            // The error message carries the base path and the translated result code.
            message = messages.getMessage("BS_LOTUS_DOMINO_COPY_FILE_UNKNOWN_ERROR", file.getFullPath(), getBasePath(), translateError(result));
            event.fireLogErrorEvent(message);
            KeyValueEntry logEntry = new KeyValueEntry();
            logEntry.key = message;
            logEntry.value = "";
            logEntry.index = -1;
            event.fireLogBackupEvent(logEntry);
            event.fireLogLocalErrorEvent(message);
        }
    }

    /** Backup the archived (unused) Lotus transaction logs */
    protected final void backupTransactionLogs(boolean isIncr)
    {
        // In incremental mode, each file archiveHelper lists in the resolved log folder for this
        // timestamp is passed to createDelFile with the timestamp minus one millisecond.
        if (isIncr)
        {
            String transLogDir = resolvePath(this.getDatabaseName());
            File transLogDirFile = new File(transLogDir);
            Collection logs = archiveHelper.listFiles(transLogDirFile, this.timestamp);
            Iterator it = logs.iterator();
            while (it.hasNext()) {
                // A failing file is logged on all three channels and the loop moves on to the
                // next.
                try {
                    VersionedFile logFile = (VersionedFile) it.next();
                    archiveHelper.createDelFile(logFile.getPath(), this.timestamp-1);
                }
                catch (IOException e) {
                    String msg = e.getMessage();
                    event.fireLogErrorEvent(msg);
                    KeyValueEntry logEntry = new KeyValueEntry();
                    logEntry.key = msg;
                    logEntry.value = "";
                    logEntry.index = -1;
                    event.fireLogBackupEvent(logEntry);
                    event.fireLogLocalErrorEvent(msg);
                }
            }
        }
        // backup transaction logs
        if (cancelled == true) {
            // Cancellation is checked only after the marking step, so a cancel skips just the
            // spooling.
            return;
    }

    // The log target folder is created from transactionLogDirRelative when missing, before the
    // manager spools into it.
    File transLogDirFileTarget = new File(transactionLogDirRelative);
    if (!FileUtil.exists(transLogDirFileTarget)) {
        FileUtil.mkdirs(transLogDirFileTarget, true);
    }
        // Suffix derived from the run timestamp, passed with the target folder to
        // spoolArchiveLogs.
        String addSuffix = archiveHelper.getAddSuffix(timestamp);
        String message = messages.getMessage("BS_LOTUS_DOMINO_BACKUP_LOG_START");
        event.fireLogInfoEvent(message);
        // This one entry object is reused below for the outcome message, overwritten field by
        // field.
        KeyValueEntry logEntry = new KeyValueEntry();
        logEntry.key = message;
        logEntry.value = "";
        logEntry.index = -1;
        event.fireLogBackupEvent(logEntry);
        event.fireLogLocalInfoEvent(message);
        event.fireLogServerInfoEvent(message);
        String result = lotusManager.spoolArchiveLogs(transactionLogDirRelative, addSuffix);
        if ("AFC_LOTUS_SUCCESS".equals(result))
        {
            message = messages.getMessage("BS_LOTUS_DOMINO_BACKUP_LOG_SUCCESS", transactionLogDirRelative);
            event.fireLogInfoEvent(message);
            logEntry.key = message;
            logEntry.value = "";
            logEntry.index = -1;
            event.fireLogBackupEvent(logEntry);
            event.fireLogLocalInfoEvent(message);
            event.fireLogServerInfoEvent(message);
        }
        else if ("AFC_LOTUS_TRANSLOG_STYLE_ARCHIVE".equals(result))
        {
            // The AFC_LOTUS_TRANSLOG_STYLE_ARCHIVE result is reported as an error with the
            // not-in-archived-log-mode message.
            message = messages.getMessage("BS_LOTUS_DOMINO_NOT_IN_ARCHIVED_LOG_MODE");
            event.fireLogErrorEvent(message);
            logEntry.key = message;
            logEntry.value = "";
            logEntry.index = -1;
            event.fireLogBackupEvent(logEntry);
            event.fireLogLocalErrorEvent(message);
        }
        else {
            message = messages.getMessage("BS_LOTUS_DOMINO_BACKUP_LOG_FAILURE", translateError(result));
            event.fireLogErrorEvent(message);
            logEntry.key = message;
            logEntry.value = "";
            logEntry.index = -1;
            event.fireLogBackupEvent(logEntry);
            event.fireLogLocalErrorEvent(message);
        }
    }

    /** Backup the Lotus Domino server ini file.
     * @throws IOException */
    protected final void backupIni()
    throws IOException {

        if (cancelled == true) {
            return;
        }

        // An empty ini path means there is no ini file to back up.
        if ("".equals(iniFilePath)) {
            return;
        }

        // resolvePath maps the source path into the backup destination; the parent folder is
        // created before copying.
        String iniFileTarget = resolvePath(iniFilePath);

        String message = messages.getMessage("BS_LOTUS_DOMINO_BACKUP_INI_START", iniFileTarget);
        event.fireLogInfoEvent(message);
        KeyValueEntry logEntry = new KeyValueEntry();
        logEntry.key = message;
        logEntry.value = "";
        logEntry.index = -1;
        event.fireLogBackupEvent(logEntry);
        event.fireLogLocalInfoEvent(message);
        File destFolder = new File(iniFileTarget).getParentFile();
        if (!FileUtil.exists(destFolder))
        {
            FileUtil.mkdirs(destFolder, true);
        }
        // The final target name has the run timestamp applied by archiveHelper before the copy.
        iniFileTarget = archiveHelper.getAddName(iniFileTarget, this.timestamp);
        FileUtil.copy(iniFilePath, iniFileTarget);
        event.fireLogInfoEvent(messages.getMessage("BS_LOTUS_DOMINO_BACKUP_INI_END"));
        logEntry.key = messages.getMessage("BS_LOTUS_DOMINO_BACKUP_INI_END");
        logEntry.value = "";
        logEntry.index = -1;
        event.fireLogBackupEvent(logEntry);
        event.fireLogLocalInfoEvent(messages.getMessage("BS_LOTUS_DOMINO_BACKUP_INI_END"));
    }

    /** Test whether a LotusFile is a Lotus Domino database file.
     * @param file LotusFile the Lotus Domino file
     */
    public static final boolean isDataFile(LotusFile file)
    {
        // Uses the extension as LotusFile returns it; contains compares with equals, so only exact
        // matches with box, nsf or ntf count.
        return DATA_FILE_EXTENSION_LIST.contains(file.getFileExtension());
    }

    /** Test whether the directory is the transaction log directory
     * @param relPath the directory path relative to the data directory */
    protected final boolean isTransactionLogPath(String relPath)
    {
        // A null path is never treated as the log directory.
        if (relPath == null) {
            return false;
        }
        // Joins the relative path to dataDir and compares with File.equals, which compares
        // abstract path names without resolving them on disk.
        File transLogRelPath = new File(dataDir, relPath);
        if (transLogRelPath.equals(new File(transactionLogDir))) {
            return true;
        }
        return false;
    }

    /** Get the path of the transaction log directory.
     */
    public final String getDatabaseName()
    {
        // Reads the manager on each call; the constructor stores the same value in
        // transactionLogDir.
        return lotusManager.getTransactionLogDir();
    }

    // Sets the cancel flag and returns the new value.
    static final boolean setCancelled(boolean cancelledNew) {
        // Assigns the static flag and returns it; stages running in any instance stop at their
        // next check.
        return cancelled = cancelledNew;
    }

}
