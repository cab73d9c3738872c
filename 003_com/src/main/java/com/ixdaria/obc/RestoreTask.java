/*
 * Runs a console restore and decrypt of a backup source. runRestore enables Windows privileges,
 * attaches a log listener, starts a DecryptReporter, builds the restore tree and hands it to
 * decryptAndDelete. The finally block then unlocks the tree and reports the outcome. While the
 * restore runs, the inherited flow calls back into confirmOverwrite, promptKeyAction and
 * confirmDeleteForSync. Those ask on the console or apply the sync flags given to the constructor.
 * overwriteOption is shared state: a "to all" answer stored there suppresses later prompts.
 */
package com.ixdaria.obc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.EventListener;

public class RestoreTask extends EncryptionKeyRequest
{

    private String sourcePath = "";

    /**
     * Added to the logger at the start of runRestore and removed in its finally block.
     */
    private EventListener fileListener = new DecryptLogListener(this);

    private final String noFileFoundMessage = messages.getMessage("NO_FILE_FOUND_CMD");

    private final String decryptStartMessage = messages.getMessage("DECRYPT_START");

    private final String downloadingFileListMessage = messages.getMessage("DECRYPT_CMD_DOWNLOADING_FILELIST_MSG");

    private String timestamp;

    private File sourceFile;

    /**
     * Holds 1 yes, 2 yes to all, 3 no or 4 no to all; confirmOverwrite rewrites it from each
     * console answer.
     */
    private int overwriteOption;

    private DecryptReporter reporter;

    private BackupSetDescriptorEntry backupSource;

    private DecryptSetOptions backupOptions;

    private boolean deleteForSyncInverse;

    private boolean shouldDeleteForSync;

    private static final boolean isWindows2 = System.getProperty("os.name").startsWith("Windows");

    private static final boolean verboseDebug = LicenseFlags.IS_WINDOWS_2000_OR_LATER;

    /**
     * One shared reader over System.in, so lines buffered by one prompt are not lost to a reader
     * made for the next.
     */
    private static final BufferedReader consoleReader = new BufferedReader(new InputStreamReader(System.in));

    public RestoreTask(String serverIPAddress, String sourcePath, String targetPath, int mergeExists, ProgressSource progress, BackupContext context, DecryptSetOptions options, boolean isServerToServerRestore, boolean XpRestore, boolean shouldDeleteForSync, boolean deleteForSyncInverse, BackupSetDescriptorEntry backupSource)
    {
        // The superclass gets the delete-for-sync flag as true when either sync flag is set.
        super(serverIPAddress, new File(sourcePath), targetPath, progress, isServerToServerRestore, XpRestore, shouldDeleteForSync || deleteForSyncInverse, options.getOptions(), options, context);

        this.sourceFile = sourceFile;
        this.overwriteOption = mergeExists;
        this.backupOptions = options;
        this.backupSource = backupSource;
        this.shouldDeleteForSync = shouldDeleteForSync;
        this.deleteForSyncInverse = deleteForSyncInverse;
        this.sourcePath = sourcePath;
    }

    /**
     * Must run before any callback that uses reporter, since initReporter creates it here.
     */
    public final void runRestore() throws IOException, InterruptedException
    {
        enableRestorePrivileges();
        logger.addListener(fileListener);
        // The reporter is started before the source check, so it exists even when the source is
        // missing.
        initReporter();
        if (FileUtil.exists(sourceFile))
        {
            logger.fireStartDecrypt(decryptStartMessage);

            logger.fireLogInfo(downloadingFileListMessage);
            DownloadFileSetTree tree = BackupRestoreHelper.buildRestoreTree(backupOptions, backupSource, logger, sourcePath);

            try
            {
                // Returning from an empty tree still runs the finally block, so the tree is
                // unlocked and a stop status is reported.
                if (tree.getSize() == 0)
                {
                    logger.fireLogWarn(noFileFoundMessage);
                    return;
                }

                try
                {
                    decryptAndDelete(tree);
                } catch (Exception e)
                {
                    // Failures are logged, not rethrown, so the stop result and reporter status
                    // come from getStopResult().
                    logger.fireLogError(e.getMessage());
                }
            } finally
            {
                // Listeners are detached and the tree unlocked before the stop message is fired
                // and reported.
                unregisterListeners();
                tree.unlockFileSet();
                String stopMessage = messages.getMessage(getStopResult());
                logger.fireStopDecrypt(stopMessage);
                reportFinalStatus(stopMessage);
                logger.removeListener(fileListener);
                if (reporter != null)
                {
                    reporter.finish();
                }
            }
        }
        else
        {
            logger.fireLogError("Source File not found!");
        }
    }

    /**
     * Each privilege is requested only when winUtil is present; with no winUtil the method does
     * nothing.
     */
    protected final void enableRestorePrivileges()
    {
        if (winUtil != null)
            winUtil.enableRestorePrivilege();
        if (winUtil != null)
            winUtil.enableBackupPrivilege();
    }

    private final void initReporter()
    {
        timestamp = currentTimestamp();
        reporter = new DecryptReporter(backupOptions.getOwnerId(), timestamp, appContext);
        reporter.start();
    }

    /**
     * Returns true to overwrite. Directories are always accepted. A stored 4 skips and a stored 2
     * overwrites, both without prompting. Otherwise the user is asked and the answer is stored.
     */
    protected final boolean confirmOverwrite(String targetFile, long origFileSize) throws IOException
    {
        if (new File(targetFile).isDirectory())
        {
            // don't care directory if existed
            return true;
        }

        if (overwriteOption == 4)
        {
            String skipMsg = messages.getMessage("ONLINE_RESTORE_CMD_SKIP_MSG", targetFile);
            logger.fireLogInfo(skipMsg);
            return false;
        } else if (overwriteOption == 2)
        {
            return true;
        }
        

            BufferedReader console = consoleReader;
            System.out.print(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append("Found a file with the same filename \n").append(targetFile).toString()).append("\nDo you want to overwrite this file with the backup file?").toString()).append("\n 1.YES    2.YES TO ALL    3.NO    4.NO TO ALL   >>").toString());

            // A non-numeric line, or null at end of input, makes parseInt throw
            // NumberFormatException out of this method.
            this.overwriteOption = Integer.parseInt(console.readLine());
            // Storing 4 makes later calls skip silently, while 3 only skips this file, so the next
            // conflict prompts again.
            if (this.overwriteOption == 3 || this.overwriteOption == 4)
            {
                String skipMsg = messages.getMessage("ONLINE_RESTORE_CMD_SKIP_MSG", targetFile);
                logger.fireLogInfo(skipMsg);
                return false;
            }
            else if (this.overwriteOption == 1)
            {
                return true;
            }
            else if (this.overwriteOption != 1 && this.overwriteOption != 2 && this.overwriteOption != 3 && this.overwriteOption != 4)
            {
                System.out.println("Input error!!!!!");
                return false;
            }

        // Reached only after an answer of 2, which also sets later calls to overwrite without
        // asking.
        return true;
    }

    /**
     * Returns the typed key, or a skip marker string: SKIP_ALL when skipAll is set, SKIP when
     * reading fails or the line is empty.
     */
    protected final String promptKeyAction()
    {
        if (skipAll)
        {
            return "EncryptingKeyRequestDialogController.SKIP_ALL_TYPE";
        }
        ConsoleLineReader console = new ConsoleLineReader(messages.getMessage("INPUT_ENCRYPT_KEY"));
        String inputString = "";
        try
        {
            inputString = console.readConsoleLine();
        } catch (Exception e)
        {
            return "EncryptingKeyRequestDialogController.SKIP_TYPE";
        }
        if (inputString.equals(""))
        {
            return "EncryptingKeyRequestDialogController.SKIP_TYPE";
        }

        return inputString;
    }

    /**
     * Builds year-MM-dd-HH-mm-ss from local time, padding each field after the year to two digits,
     * so month value 3 becomes "03".
     */
    public static final String currentTimestamp()
    {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = 1 + calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        StringBuffer result = new StringBuffer(Integer.toString(year));
        result.append("-");
        if (month < 10)
        {
            result.append("0");
        }
        result.append(Integer.toString(month));
        result.append("-");
        if (date < 10)
        {
            result.append("0");
        }
        result.append(Integer.toString(date));
        result.append("-");
        if (hour < 10)
        {
            result.append("0");
        }
        result.append(Integer.toString(hour));
        result.append("-");
        if (minute < 10)
        {
            result.append("0");
        }
        result.append(Integer.toString(minute));
        result.append("-");
        if (second < 10)
        {
            result.append("0");
        }
        result.append(Integer.toString(second));
        return result.toString();
    }

    /**
     * Maps the localized stop message to a reporter level: "with error" is an error, "with
     * warning" or "stopped by user" is a warning, and anything else is a success.
     */
    private final void reportFinalStatus(String msg)
    {
        String errMsg = messages.getMessage("DECRYPT_STOP_SUCCESS_WITH_ERROR");
        String warnMsg = messages.getMessage("DECRYPT_STOP_SUCCESS_WITH_WARNING");
        String stopByUserMsg = messages.getMessage("DECRYPT_STOP_BY_USER");
        if (errMsg.equals(msg))
        {
            reporter.reportError(msg);
        } else if (warnMsg.equals(msg) || stopByUserMsg.equals(msg))
        {
            reporter.reportWarning(msg);
        } else
        {
            reporter.reportSuccess(msg);
        }
    }

    /**
     * Returns whether to delete the entry for sync and logs the decision. With an empty
     * destination path and a backup set lacking entryPath (code -1), deleteForSyncInverse decides.
     * In every other case shouldDeleteForSync decides.
     */
    protected final boolean confirmDeleteForSync(String entryName, String entryPath)
    {
        int shouldUserConfirm = 1;
        String localPath = destFolder.getPath();
        int deleteCheckCode = 0;
        String result = null;
        boolean returnResult = false;

        if (localPath.equals(""))
        {
            deleteCheckCode = getDeleteCheckCode(entryPath);
            System.out.println(new StringBuffer().append(entryName).append("\n").append(entryPath).toString());
            System.out.println(new StringBuffer().append("codeOfSelectedBackupSource : ").append(deleteCheckCode).toString());
            // Only -1 switches to the inverse flag; 0 and every negative failure code (-6 to -9)
            // keep the normal flag.
            if (deleteCheckCode == 0)
            {
                shouldUserConfirm = 1;
            } else if (deleteCheckCode == -1)
            {
                shouldUserConfirm = 0;
            } else
                shouldUserConfirm = 1;
        }

        // 2 = yes to all, 4 = no to all
        if (shouldDeleteForSync)
            deleteChoice = 2;
        else
            deleteChoice = 4;

        System.out.println(new StringBuffer().append("shouldDeleteForSync: ").append(shouldDeleteForSync).toString());
        System.out.println(new StringBuffer().append("iDeleteForSync: ").append(deleteChoice).toString());

        if (deleteForSyncInverse)
            syncDeleteChoice = 2;
        else
            syncDeleteChoice = 4;

        if (shouldUserConfirm != 0)
        {
            if (deleteChoice == 4)
            {
                result = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("DELETE_FOR_SYNC_SKIP"), new StringBuffer().append("\"").append(entryName).append("\"").toString()));
                returnResult = false;
            } else if (deleteChoice == 2)
            {
                result = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("DELETE_FOR_SYNC"), new StringBuffer().append("\"").append(entryName).append("\"").toString()));
                returnResult = true;
            }
        } else
        {
            if (syncDeleteChoice == 4)
            {
                result = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("DELETE_FOR_SYNC_SKIP"), new StringBuffer().append("\"").append(entryName).append("\"").toString()));
                returnResult = false;
            } else if (syncDeleteChoice == 2)
            {
                result = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("DELETE_FOR_SYNC"), new StringBuffer().append("\"").append(entryName).append("\"").toString()));
                returnResult = true;
            }
        }

        logger.fireLogInfo(result);
        logger.fireLogMessage(result, "", -1);
        return returnResult;
    }

    /**
     * Returns 0 if the backup set for the key provider's ID contains dataSourceName, and -1 if it
     * doesn't. -9, -8, -7 or -6 means the context, profile, set ID or backup set was null.
     */
    private final int getDeleteCheckCode(String dataSourceName)
    {
        if (appContext == null)
        {
            return -9;
        }

        UserProfile up = appContext.getUserProfile();
        if (up == null)
        {
            return -8;
        }

        String domain = keyProvider.getBackupSetId();
        if (domain == null)
        {
            return -7;
        }

        BackupSet ds = up.getBackupSet(domain);
        if (ds == null)
        {
            return -6;
        }

        if (ds.hasBackupSource(dataSourceName))
        {
            return 0;
        }
        return -1;
    }

    /**
     * Static access to a task's reporter, which is null until runRestore has called initReporter.
     */
    static final DecryptReporter getReporter(RestoreTask xTask)
    {
        return xTask.reporter;
    }
}
