package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventListener;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Runs a restore.
 * <p>
 * RestoreJob performs the following:
 * <ol>
 * <li>Download the backup file list.
 * <li>Restore the files in the list with a RestoreCommand chosen by the backup file list type.
 * <li>Log the result of the job, see {@link RestoreJobLogger RestoreJobLogger}.
 * </ol>
 */
public class RestoreJob extends AbstractBackupTask {
    /** Resources for the restore messages. */
    private static final ObcRes res = AppContext.getRes();

    /**
     * Receives all status, log and end reports. It must be non-null, because the constructor
     * registers a listener on it.
     */
    private RestoreReporter reporter;

    // Restore job states and status.

    /** Set to indicate that process should be stopped. */
    private static volatile boolean stopped = false;

    /** Message displayed when restore is skipped. */
    private static final String skipMessage = res.getString("ONLINE_RESTORE_CMD_SKIP_MSG");

    /** Message displayed when downloading file list from server. */
    private static final String downloadingMessage = res.getString("ONLINE_RESTORE_CMD_DOWNLOADING_FILELIST_MSG");

    /** Message displayed to notify user that a stop request has been received. */
    private static final String stopSuccessMessage = res.getString("RESTORE_STOP_SUCCESS");

    /** Message displayed when no files are found in file list. */
    private final String noFileMessage = res.getString("NO_FILE_FOUND_CMD");

    private String interruptedMessage = res.getString("USER_INTERRUPTED");

    // Application context.
    protected AppContext context;

    // Logger for the restore.
    private RestoreJobLogger logger;

    // Backup file list.
    private BackupJob3 backupJob;

    // Prefix passed to the reporter when the job ends.
    private String logPrefix = "[info]";

    // Restore command
    private RestoreCommand restoreCommand = null;

    // Location of IPC data
    private static final String ipcDirName = "ipc" + File.separator + "BackupSet";

    // Configuration.
    private JobConfig jobConfig;

    // Restore specs.
    private RestoreSettings config;

    private String selectedDir;

    private String backupSetName;

    // Dialogs.
    private InputDialog inputDialog;

    private ConfirmDialog confirmDialog;

    /*
     * Whether to force the restore.
     */
    private boolean forceRestore = false;

    /**
     * The search criteria for restore job.
     */
    private SearchCriteria searchCriteria = null;

    /**
     * Registered on the reporter in the constructor and removed again in finish().
     */
    private EventListener listener = new RestoreLogHandler(this);

    /**
     * Constructor.
     */
    public RestoreJob(AppContext context, RestoreSettings config, String backupSetName, String selectedDir, RestoreReporter reporter, InputDialog inputDialog, ConfirmDialog confirmDialog, boolean forceRestore,
                      SearchCriteria searchCriteria) {
        // config and reporter must be non-null. The logger opened here is closed only by finish(),
        // which run() calls in its finally block.
        this.context = context;
        this.config = config;
        this.jobConfig = config.getJobConfig();
        this.reporter = reporter;
        this.selectedDir = selectedDir;
        this.backupSetName = backupSetName;

        // Needs jobConfig and backupSetName, so it runs after those fields are set.
        initLogger();

        reporter.addListener(listener);

        this.inputDialog = inputDialog;
        this.confirmDialog = confirmDialog;
        this.forceRestore = forceRestore;
        this.searchCriteria = searchCriteria;
    }

    /**
     * Is this restore job stopped ?.
     * 
     * @return true if job has been stopped.
     */
    public final static boolean isStopped() {
        return stopped;
    }

    /**
     * Run the restore.
     * 
     */
    public final void run() {
        // An exception escaping restore() is reported as an error after restore's own finally
        // block has run. finish() runs in every case.
        try {
            restore();
        } catch (Exception ex) {
            reporter.reportError(ex.getMessage());
        } finally {
            finish();
        }
    }

    /**
     * Perform the restore.
     */
    public final void restore() throws MSExMessageExpt, MSExMessageExpt.ExchangeFailLoadNativeDll
        , MSExMessageExpt.ExchangeNotInstalled, MSExMessageExpt.UnableToLoadLibrary
        , MSExMessageExpt.UserNotFoundExpt, CipherException, IOException, InterruptedException
        , ParserConfigurationException, SAXException {
        RestoreJobLogger.moveRestoreFiles(config.getBackupSetId(), context);

        File selectedFile;

        // The stop flag is static and shared by every RestoreJob. Clearing it here also clears a
        // stop requested before this job started.
        stopped = false;

        // Enabled before any file is written. On other platforms, or if it fails, the restore goes
        // on without these privileges.
        enablePrivileges();

        reporter.reportStart("");

        // One timestamp is used for both the file list load and the restore command, so both refer
        // to the same run.
        String restoreTimeStamp = createTimestamp();

        String userName = context.getUserProfile().getUserName();
        String userPassword = context.getUserProfile().getPassword();
        BackupSetInfo userInfo = context.getUserProfile().getBackupSetInfo(config.getBackupSetId());
        // Stays empty when the profile has no info for this backup set.
        String destEncryptKey = "";
        if (userInfo != null) {
            destEncryptKey = userInfo.getEncryptKey();
        }
        String destEncryptAlgorithm = "";

        String os = Platform.OS_DESCRIPTION + " (" + Platform.getOsVersion() + ")";

        String key;
        if (context.isConnected()) {
            key = "BS_GEN_START";
        } else {
            key = AppContext.getStartInfo().getMessageKey();
        }

        String line = res.formatString(key, os, "5.5.5.0");

        selectedFile = new File(selectedDir);

        reporter.reportStatus(line);
        reporter.log(line, "", -1);
        
        ArrayList backupedSetList = config.getBackupSetList();
        // The algorithm is taken only when the list has exactly one entry. Otherwise it stays
        // empty.
        if (backupedSetList.size() == 1) {
            destEncryptAlgorithm = (String) backupedSetList.get(0);
        }

        // Initialize this restore.
        restoreCommand = new RestoreCommand(context, userName, userPassword, jobConfig, destEncryptKey, destEncryptAlgorithm, selectedFile, reporter, inputDialog, confirmDialog, restoreTimeStamp,
                                            config.getOptions(), false, forceRestore);

        try {
            // The stop flag is checked before and after the slow file-list download, so a stop
            // request ends the job without starting a restore.
            if (stopped) {
                throw new CancelException(interruptedMessage);
            }

            // Create and download the online file list.
            JobLoader jobLoader = new JobLoader(context, config);

            File ipcDir = new File(context.getWorkDir(), ipcDirName);
            File backupSetDir = new File(ipcDir, jobConfig.getId());
            File runningFile = new File(backupSetDir, "running");

            reporter.reportStatus(downloadingMessage);
            reporter.log(downloadingMessage, "", -1);

            if (stopped) {
                throw new CancelException(interruptedMessage);
            }
            backupJob = jobLoader.load(restoreTimeStamp, reporter, searchCriteria);
            if (stopped) {
                throw new CancelException(interruptedMessage);
            }

            // An empty list is reported as an error and returns early. The finally block still
            // cleans up and logs the result.
            if (backupJob.isEmpty()) {
                reporter.reportError(noFileMessage);
                reporter.log(noFileMessage, "", -1);
                return;
            }

            // Check if it is a Microsoft Exchange Server backup's restore
            if ("Microsoft Exchange Mail".equals(backupJob.getType())) {
                // Mail is restored into RestoreMail under the restore directory. The folder and
                // any missing parents are created first.
                File mailDir = new File(config.getRestoreDir(), "RestoreMail");
                // Recreate the RestoreMail folder if it does not exist.
                if (!mailDir.exists()) {
                    FileUtil.createDirectory(mailDir, true);
                }
                restoreCommand.setRestoreToDir(mailDir);
                restoreCommand.restoreMsExchange(backupJob);
            }

            // Check if it is a Microsoft Exchange Server (MAPI) backup's restore
            else if ("Microsoft Exchange Mail (MAPI)".equals(backupJob.getType())) {
                File mailDir = new File(config.getRestoreDir(), "RestoreMail");
                // Recreate the RestoreMail folder if it does not exist.
                if (!mailDir.exists()) {
                    FileUtil.createDirectory(mailDir, true);
                }
                restoreCommand.setRestoreToDir(mailDir);
                restoreCommand.restoreMapiMail(backupJob);
            } else {
                restoreCommand.restoreAndRemove(backupJob);
            }
            
            // reset the overwrite choice
            restoreCommand.overwriteAnswer = -1;
            reporter.reportDone("");

        } catch (CancelException ce) {
            reporter.reportStopped(ce.getMessage());
            reporter.log(ce.getMessage(), "", -1);
        } catch (IOException ex) {
            reporter.reportError(ex.getMessage());
            reporter.log(ex.getMessage(), "", -1);
        } finally {
            // restoreCommand is always set by this point because it is built before the try.
            // backupJob is null if the load was never reached.
            restoreCommand.cleanup();
            
            if (backupJob != null) {
                backupJob.release();
            }
            
            // stopMessage is used as a resource key, and the resulting text decides the log level
            // in reportResult.
            reportResult(res.getString(restoreCommand.stopMessage));
        }
    }

    /**
     * logPrefix was set by reportResult and stays "[info]" unless an error, warning or user stop
     * was logged.
     */
    private final void finish() {
        if (logger != null) {
            logger.close();
        }
        reporter.reportEnd(logPrefix);
        reporter.removeListener(listener);
    }

    private final void initLogger() {
        logger = new RestoreJobLogger(jobConfig.getId(), this.backupSetName, context);
        logger.open();
    }

    /**
     * Local time in yyyy-MM-dd-HH-mm-ss. Calendar months start at 0, hence the +1. Each field
     * below 10 gets a leading zero, so 9 is written as "09".
     */
    private final String createTimestamp() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        // yyyy-MM-dd-HH-mm-ss
        return (new StringBuffer()).append(Integer.toString(year))
                .append("-")
                .append(month < 10 ? "0" : "").append(Integer.toString(month))
                .append("-")
                .append(day < 10 ? "0" : "").append(Integer.toString(day))
                .append("-")
                .append(hour < 10 ? "0" : "").append(Integer.toString(hour))
                .append("-")
                .append(minute < 10 ? "0" : "").append(Integer.toString(minute))
                .append("-")
                .append(second < 10 ? "0" : "").append(Integer.toString(second))
                .toString();
    }

    /**
     * Enables the Windows restore privilege, and the backup privilege when the context needs it.
     */
    protected final void enablePrivileges() {
        // Runs only on NT-family Windows.
        if (!Platform.IS_WINDOWS_NON9X)
            return;
        try {
            WindowsUtil winUtil = new WindowsUtil();
            winUtil.enableRestorePrivilege();
            if (context.needsBackupPrivilege()) {
                winUtil.enableBackupPrivilege();
            }
        } catch (Throwable e) {
            if (BackupLogger.debug) {
                e.printStackTrace();
            }
            /*
             * Ignore if this fails.
             */
        }
    }

    // Writes the final restore status to the job log with the matching level.
    private final void reportResult(String message) {
        // The outcome is matched against these localised texts: an error gives "[erro]", a warning
        // or user stop gives "[warn]", and anything else keeps "[info]".
        String stopSuccessWithError = res.getString("RESTORE_STOP_SUCCESS_WITH_ERROR");
        String stopSuccessWithWarning = res.getString("RESTORE_STOP_SUCCESS_WITH_WARNING");
        String stopByUser = res.getString("RESTORE_STOP_BY_USER");

        if (stopSuccessWithError.equals(message)) {
            logPrefix = "[erro]";
            logger.logError(message);
        } else if (stopSuccessWithWarning.equals(message) || stopByUser.equals(message)) {
            logPrefix = "[warn]";
            logger.logWarning(message);
        } else {
            logger.logInfo(message);
        }

        // 100 is passed to mark the final log entry.
        reporter.log(message, "", 100);
    }

    /**
     * Package-level access to a job's internals.
     */
    static final RestoreJobLogger getLogger(RestoreJob job) {
        return job.logger;
    }

    static final RestoreCommand getRestoreCommand(RestoreJob job) {
        return job.restoreCommand;
    }

    static final RestoreReporter getReporter(RestoreJob job) {
        return job.reporter;
    }

    /**
     * The parameter shadows the field, so the field is qualified by the class name. The return
     * value is the argument passed in.
     */
    static final boolean setStopped(boolean stopped) {
        RestoreJob.stopped = stopped;
        return stopped;
    }
}
