/*
 * Command-line entry point that runs one Microsoft Exchange backup job of a given type. main
 * requires the home directory, set id, job and backup type, takes an optional setting directory,
 * checks that the directories exist and builds a BackupContext. uploadBackupSet then fetches the
 * profile, stops unless the Exchange module is enabled, resolves the set by id or by name and runs
 * an MsExchangeBackupCmd with a new BackupSetEvent. Success exits with 0; any Throwable prints the
 * arguments and stack trace and exits with -1.
 */
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.MsExchangeBackupCmd;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupRequestTask;

import java.io.File;

public class UploadMSExchangeData
    extends BackupSetUtils
{
    public static void main(String[] args)
    {
        try
        {
            // With fewer than four arguments only the usage line is printed and the exit code is
            // -1.
            if (args.length < 4)
            {
                System.err.println(
                    "Usage: java UploadMSExchangeData [OBM_HOME] [BACKUP-SET-ID] [BACKUP_JOB] [BACKUP-TYPE] [SETTING_HOME]");
                System.exit( -1);
            }
            else
            {
                String obmHome = args[0];

                // Check obmHome
                File f = new File(obmHome);
                if (!f.exists() || !f.isDirectory())
                {
                    throw new Exception("[UploadMSExchangeData.main] OBM_HOME '" + f.getAbsolutePath() +
                                        "' does not exist.");
                }

                String backupSetId = args[1];
                String backupJob = args[2];
                String backupType = args[3];
                String savedSettingHome = (args.length > 4) ? args[4] : null;
                // The setting-home File is built only when a fifth argument exists; a null File
                // skips the existence check and BackupContext receives null.
                f = (savedSettingHome != null) ? new File(savedSettingHome) : null;
                if (f != null && (!f.exists() || !f.isDirectory()))
                {
                    throw new Exception("[UploadMSExchangeData.main] SETTING_HOME '" + f.getAbsolutePath() +
                                        "' does not exist.");
                }

                BackupContext backupContext = new BackupContext(obmHome, savedSettingHome);
                // The backup type string is passed through unparsed; the empty string fills the
                // option argument.
                uploadBackupSet(backupContext, backupSetId, backupJob, backupType, "");
                System.exit(0);
            }
        }
        catch (Throwable e)
        {
            // printArgs, reached through BackupSetUtils, logs the raw arguments under this tag
            // before the stack trace.
            printArgs("[UploadMSExchangeData.main]", args);
            e.printStackTrace(System.err);
            System.exit( -1);
        }
    }

    private static void uploadBackupSet(BackupContext backupContext, String backupSetId, String backupJob,
                                        String backupType, String option)
        throws Exception
    {
        fetchProfileWithRetry(backupContext);
        BackupSet backupSet = backupContext.getProfileAccount().getBackupSet(backupSetId);
        // The set is looked up first, but this check throws before the result is used, so a
        // disabled module reports MSExchangeExpt whether or not the set exists.
        if (!backupContext.getProfileAccount().checkMSExchange())
        {
            throw new MSExchangeExpt(BackupContext.getRes().getMessage("BS_MSEXCHANGE_MODULE_NOT_ENABLED"));
        }
        if (backupSet != null)
        {
            BackupSetEvent event = new BackupSetEvent();
            BackupRequestTask.enableBackupPrivilege2(backupSet, event);
            new MsExchangeBackupCmd(backupContext, backupSet.getId(), backupJob, backupType, event, option).run();
        }
        else
        {
            // No set has this id, so the argument is retried as a set name, and the command
            // receives the matched set's own id.
            backupSet = backupContext.getProfileAccount().getBackupSetByName(backupSetId);
            if (backupSet != null)
            {
                BackupSetEvent event = new BackupSetEvent();
                BackupRequestTask.enableBackupPrivilege2(backupSet, event);
                new MsExchangeBackupCmd(backupContext, backupSet.getId(), backupJob, backupType, event, option).run();
            }
            else
            {
                // Neither id nor name matched; the exception reaches main's catch, which exits
                // with -1.
                throw new Exception("[UploadMSExchangeData.uploadBackupSet] Cannot find Backup Set '" + backupSetId +
                                    "'");
            }
        }
    }
}
