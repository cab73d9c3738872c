/*
 * Restores a backup set from the server on the console. The constructor stores the options and
 * starts a job logger with a fresh timestamp. execute attaches the log listener and calls
 * doRestore, which loads the file set, chooses a mail or an ordinary restore path, reports the
 * result and releases the set. confirmOverwrite, askEncryptingKeyType and confirmDeleteForSync
 * answer questions raised during the restore, either from the stored options or by prompting on
 * standard input.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventListener;

public class OnlineRestoreTask extends RestoreProcessor
{
    private EventListener listener = new RestoreLogListener2(this);
    private static final ObcRes res = BackupContext.getResources();
    private ServerInfo3 source;
    private String prefix;
    private String dateSuffix;
    private int overwriteMode;
    private String jobId;
    private DownloadFileSetTree restoreResult;
    private RestoreJobLogger statusReporter;
    private String timestamp;
    private BackupSetDescriptorEntry filter;
    private boolean destDeleteSync;
    private boolean sourceDeleteSync;
    private static final String skipMessage = res.getMessage("ONLINE_RESTORE_CMD_SKIP_MSG");
    private static final String startMessage = res.getMessage("ONLINE_RESTORE_CMD_START_MSG");
    private static final String listingMessage = res.getMessage("ONLINE_RESTORE_CMD_DOWNLOADING_FILELIST_MSG");
    protected final String noFileFoundMessage = res.getMessage("NO_FILE_FOUND_CMD");
    private String destination;
    /**
     * All instances share one reader over standard input, so input it has already buffered is not
     * lost between prompts.
     */
    private static final BufferedReader consoleReader = new BufferedReader(new InputStreamReader(System.in));

    public OnlineRestoreTask(BackupContext context, String backupSetName, String backupDate, String backupSetDir, ServerInfo3 source, String prefix, String destination, RestoreConfig config,
        int overwriteMode, String dateSuffix, String jobId, boolean destAllClient, boolean sourceAllClient,
        boolean sourceDeleteSync, boolean destDeleteSync, BackupSetDescriptorEntry filter)
    {
        // The superclass receives one combined delete-sync flag, set when either the source or the
        // destination flag is true; both flags are also kept separately for confirmDeleteForSync.
        super(context, backupSetName, backupDate, source, backupSetDir, prefix, new File(destination),
            config, null, null, jobId, destAllClient, sourceAllClient, sourceDeleteSync || destDeleteSync);
        this.source = source;
        this.prefix = prefix;
        this.destination = "";
        this.dateSuffix = dateSuffix;
        this.overwriteMode = overwriteMode;
        this.jobId = jobId;
        this.filter = filter;
        this.sourceDeleteSync = sourceDeleteSync;
        this.destDeleteSync = destDeleteSync;
        this.destination = destination;
        // initialize must run here because the finally block in execute stops the job logger that
        // initialize creates.
        initialize();
    }

    public final void execute()
    {
        try
        {
            reporter.addListener(listener);
            doRestore();
            return;
        }
        catch (Exception ex)
        {
            reporter.fireLogError(ex.getMessage());
            return;
        }
        finally
        {
            reporter.removeListener(listener);
            statusReporter.stopLoggerThread();
        }
    }

    private final void initialize()
    {
        // The timestamp passed to the job logger is built from the current clock time.
        timestamp = buildTimestamp();
        statusReporter = new RestoreJobLogger(source.getUserName(), timestamp, context);
        statusReporter.startLoggerThread();
    }

    public final void doRestore()
    {
        enablePrivileges();

        reporter.fireStartRestore(startMessage);
        try
        {
            CopyConfig selection = new CopyConfig(context, source);
            selection.setBasePath(dateSuffix);
            selection.getSelectedPaths().add(prefix + "yyyy-MM-dd-HH-mm-ss" + dateSuffix + " ");

            reporter.fireLogInfo(listingMessage);
            // selectedDir is empty when the restore path is empty. Otherwise, with exactly one
            // selected path and no exclusions, it is that path's parent, or empty if the path has
            // no parent. Failing that, it is the single backup directory when there is exactly
            // one, and it is left unchanged when there are several.
            if ("".equals(restoreToDir.getPath()))
            {
                selectedDir = "";
            }
            else
            {
                if ((selection.getSelectedPaths().size() == 1) && (selection.getExcludedPaths().size() == 0))
                {
                    selectedDir = FileUtil.getParentPath((String)selection.getSelectedPaths().get(0));
                    if (selectedDir == null)
                    {
                        selectedDir = "";
                    }
                }
                else
                {
                    ArrayList dirs = selection.getBackupDirs();
                    if (dirs.size() == 1)
                    {
                        selectedDir = (String)dirs.get(0);
                    }
                }
            }

            restoreResult = new BackupOwner(context, selection).loadFileSet(jobId, reporter, filter, destination);
            // When isLoaded reports true, this run only logs the no-file-found message and
            // restores nothing.
            if (restoreResult.isLoaded())
            {
                reporter.fireLogInfo(noFileFoundMessage);
            }
            else
            {
                try
                {
                    // The string from source.getPassword selects the restore path. The two mail
                    // types restore into a RestoreMail folder under the set directory, created if
                    // missing, and any other value restores the files directly.
                    if ("Microsoft Exchange Mail".equals(source.getPassword()))
                    {
                        File mailDir = new File(selection.getSetDir(), "RestoreMail");
                        if (!mailDir.exists())
                        {
                            FileUtil.createDirectory(mailDir, true);
                        }
                        setRestoreToDir(mailDir);
                        reporter.fireSetCurrentFile(new Integer(restoreResult.getSize()));
                        reporter.fireSetTotalSize(new Long(restoreResult.getTotalBytes()));
                        restoreMailMessages(restoreResult);
                    }
                    else if ("Microsoft Exchange Mail (MAPI)".equals(source.getPassword()))
                    {
                        File mailDir = new File(selection.getSetDir(), "RestoreMail");
                        if (!mailDir.exists())
                        {
                            FileUtil.createDirectory(mailDir, true);
                        }
                        setRestoreToDir(mailDir);
                        reporter.fireSetCurrentFile(new Integer(restoreResult.getSize()));
                        reporter.fireSetTotalSize(new Long(restoreResult.getTotalBytes()));
                        restoreMapiMessages(restoreResult);
                    }
                    else
                    {
                        reporter.fireSetCurrentFile(new Integer(restoreResult.getSize()));
                        reporter.fireSetTotalSize(new Long(restoreResult.getTotalBytes()));
                        restoreAndRemove(restoreResult);
                    }
                    // After the restore the overwrite answer is reset to 0, so a stored YES TO ALL
                    // or NO TO ALL is cleared.
                    overwriteMode = 0;
                    String message = res.getMessage(jobId);
                    reportResult(message);
                    reporter.fireStopRestore(message);
                }
                finally
                {
                    // cleanup and unlockFileSet run whether the restore succeeds or throws.
                    cleanup();
                    restoreResult.unlockFileSet();
                }
            }
        }
        catch (Exception e)
        {
            // Errors from listing or restoring are logged as errors and reported as a stop, so
            // execute only sees exceptions thrown before this try.
            reporter.fireLogError(e.getMessage());
            String message = res.getMessage("RESTORE_STOP_SUCCESS_WITH_ERROR");
            reportResult(message);
            reporter.fireStopRestore(message);
            return;
        }
    }

    protected final void enablePrivileges()
    {
        if (windowsUtil != null)
        {
            windowsUtil.enableBackupPrivilege();
            windowsUtil.enableRestorePrivilege();
        }
    }

    /**
     * A stored 4 (NO TO ALL) skips and a stored 2 (YES TO ALL) overwrites without asking.
     * Otherwise the user types 1 to 4, and the number is stored for later calls. Answers 3 and 4
     * log a skip and return false, 1 and 2 return true, and any other number prints an input error
     * and returns false. Non-numeric input or end of input makes parseInt throw
     * NumberFormatException. For example, typing 3 returns false, and because 3 is not checked up
     * front, the next file prompts again.
     */
    protected final boolean confirmOverwrite(String target, long restoreTime)
        throws IOException
    {
        if (overwriteMode == 4)
        {
            String message = res.getMessage("ONLINE_RESTORE_CMD_SKIP_MSG", target);
            reporter.fireLogInfo(message);
            return false;
        }
        if (overwriteMode == 2)
        {
            return true;
        }
        BufferedReader reader = consoleReader;
        System.out.print("Found a file with the same filename \n" + target + "\nDo you want to overwrite this file with the backup file?" + "\n 1.YES    2.YES TO ALL    3.NO    4.NO TO ALL   >>");
        overwriteMode = Integer.parseInt(reader.readLine());
        if ((overwriteMode == 3) || (overwriteMode == 4))
        {
            String message = res.getMessage("ONLINE_RESTORE_CMD_SKIP_MSG", target);
            reporter.fireLogInfo(message);
            return false;
        }
        if (overwriteMode == 1)
        {
            return true;
        }
        if ((overwriteMode == 1) || (overwriteMode == 2) || (overwriteMode == 3) || (overwriteMode == 4))
        {
            return true;
        }
        System.out.println("Input error!!!!!");
        return false;
    }

    /**
     * Returns the skip-all marker string when skipAll is set. Otherwise it prompts for a key and
     * returns the skip marker on a read failure or an empty line, or the typed text in any other
     * case.
     */
    protected final String askEncryptingKeyType()
    {
        if (skipAll)
        {
            return "EncryptingKeyRequestDialogController.SKIP_ALL_TYPE";
        }
        InputPrompt reader = new ConsoleLineReader(res.getMessage("INPUT_ENCRYPT_KEY"));
        String s = "";
        try
        {
            s = reader.readConsoleLine();
        }
        catch (Exception e)
        {
            return "EncryptingKeyRequestDialogController.SKIP_TYPE";
        }
        if (s.equals(""))
        {
            return "EncryptingKeyRequestDialogController.SKIP_TYPE";
        }
        return s;
    }

    /**
     * Builds a yyyy-MM-dd-HH-mm-ss string from the local clock; Calendar fields 1, 2, 5, 11, 12
     * and 13 are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and SECOND.
     */
    public static final String buildTimestamp()
    {
        Calendar now = Calendar.getInstance();
        int yearIdx = now.get(1);
        int monthIdx = now.get(2);
        int dayIdx = now.get(5);
        int hrIdx = now.get(11);
        int minuteIdx = now.get(12);
        int secondIdx = now.get(13);
        // MONTH counts from 0, so January's 0 becomes 1 and is padded to "01"; each other field
        // below 10 also gets a leading zero, so minute 7 becomes "07".
        monthIdx++;
        return Integer.toString(yearIdx) + "-" + (monthIdx < 10 ? "0" : "") + Integer.toString(monthIdx) + "-" + (dayIdx < 10 ? "0" : "") + Integer.toString(dayIdx) + "-" + (hrIdx < 10 ? "0" : "") + Integer.toString(hrIdx) + "-" + (minuteIdx < 10 ? "0" : "") + Integer.toString(minuteIdx) + "-" + (secondIdx < 10 ? "0" : "") + Integer.toString(secondIdx);
    }

    /**
     * Chooses the log level by matching the message text. The success-with-error stop message is
     * logged as an error, the success-with-warning and stopped-by-user messages as warnings, and
     * any other message as info.
     */
    private final void reportResult(String errorMessage)
    {
        String warnMessage = res.getMessage("RESTORE_STOP_SUCCESS_WITH_ERROR");
        String infoMessage = res.getMessage("RESTORE_STOP_SUCCESS_WITH_WARNING");
        String resultMessage = res.getMessage("RESTORE_STOP_BY_USER");
        if (warnMessage.equals(errorMessage))
        {
            statusReporter.logError(errorMessage);
        }
        else if ((infoMessage.equals(errorMessage)) || (resultMessage.equals(errorMessage)))
        {
            statusReporter.logWarn(errorMessage);
        }
        else
        {
            statusReporter.logInfo(errorMessage);
        }
    }

    /**
     * Decides whether fileName1 is deleted for sync and logs the decision. When the restore path
     * is empty, deleteExist becomes false only if getDeleteCheckCode on fileName2 returns -1,
     * meaning the set lacks that path; any other code, negative error codes included, keeps it
     * true, as does a non-empty restore path. When deleteExist is true the source flag decides,
     * and otherwise the destination flag does: a set flag (answer 2) allows the delete and a clear
     * flag (answer 4) skips it.
     */
    protected final boolean confirmDeleteForSync(String fileName1, String fileName2)
    {
        boolean allowDelete = false;
        String message = null;
        boolean deleteExist = true;
        if (restoreToDir.getPath().equals(""))
        {
            int result = getDeleteCheckCode(fileName2);
            switch (result)
            {
                case 0:
                    deleteExist = true;
                    break;
                case -1:
                    deleteExist = false;
                    break;
                default:
                    deleteExist = true;
            }
        }
        // Both answer fields are overwritten on each call from the fixed sync flags, so no earlier
        // answer is remembered.
        if (sourceDeleteSync)
        {
            deleteAnswer = 2;
        }
        else
        {
            deleteAnswer = 4;
        }
        if (destDeleteSync)
        {
            deleteSyncAnswer = 2;
        }
        else
        {
            deleteSyncAnswer = 4;
        }
        if (deleteExist)
        {
            if (deleteAnswer == 4)
            {
                message = res.getMessage(res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", res.getMessage("DELETE_FOR_SYNC_SKIP"), "\"" +
                    fileName1 + "\""));
                allowDelete = false;
            }
            else if (deleteAnswer == 2)
            {
                message = res.getMessage(res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", res.getMessage("DELETE_FOR_SYNC"), "\"" +
                    fileName1 + "\""));
                allowDelete = true;
            }
        }
        else if (deleteSyncAnswer == 4)
        {
            message = res.getMessage(res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", res.getMessage("DELETE_FOR_SYNC_SKIP"), "\"" +
                fileName1 + "\""));
            allowDelete = false;
        }
        else if (deleteSyncAnswer == 2)
        {
            message = res.getMessage(res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", res.getMessage("DELETE_FOR_SYNC"), "\"" +
                fileName1 + "\""));
            allowDelete = true;
        }
        // The same message goes to the info log and to the message log, with an empty second
        // argument and -1.
        reporter.fireLogInfo(message);
        reporter.fireLogMessage(message, "", -1);
        return allowDelete;
    }

    /**
     * Returns 0 when the backup set whose ID is the source user name contains the path, and -1
     * when it does not. The codes -9, -8, -7 and -6 mean a missing context, user profile, set ID
     * or backup set, checked in that order.
     */
    private final int getDeleteCheckCode(String backupsetName)
    {
        int result = 0;
        if (context == null)
        {
            return -9;
        }
        UserProfile userProfile = context.getUserProfile();
        if (userProfile == null)
        {
            return -8;
        }
        String backupId = source.getUserName();
        if (backupId == null)
        {
            return -7;
        }
        BackupSet bRef = userProfile.getBackupSet(backupId);
        if (bRef == null)
        {
            return -6;
        }
        if (bRef.containsPath(backupsetName))
        {
            result = 0;
        }
        else
        {
            result = -1;
        }
        return result;
    }
}
