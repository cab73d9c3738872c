/*
 * Command-line entry point that runs one Oracle database backup job. main takes the home
 * directory, set id, job and backup type, plus an optional setting directory, checks that the
 * directories exist and builds a BackupContext. uploadBackupSet fetches the profile, throws a
 * localized Exception when the Oracle module is not enabled, resolves the set by id or else by
 * name, and runs an OracleDbBackupTask with a new BackupSetEvent. The process exits with 0 after a
 * normal run and with -1 after any Throwable, once the arguments and stack trace are printed.
 */
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.OracleDbBackupTask;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupRequestTask;

import java.io.File;

public class UploadOracleDBData
    extends BackupSetUtils
{
    public static void main(String[] args)
    {
        try
        {
            // Four arguments are required; with fewer the usage line is printed and the exit code
            // is -1.
            if (args.length < 4)
            {
                System.err.println(
                    "Usage: java UploadOracleDBData [OBM_HOME] [BACKUP-SET-ID] [BACKUP_JOB] [BACKUP-TYPE] [SETTING_HOME]");
                System.exit( -1);
            }
            else
            {
                String obmHome = args[0];

                // Check obmHome
                File f = new File(obmHome);
                if (!f.exists() || !f.isDirectory())
                {
                    throw new Exception("[UploadOracleDBData.main] OBM_HOME '" + f.getAbsolutePath() +
                                        "' does not exist.");
                }

                String backupSetId = args[1];
                String backupJob = args[2];
                String backupType = args[3];
                String savedSettingHome = (args.length > 4) ? args[4] : null;
                // The setting-home File is created only when a fifth argument exists; a null File
                // skips the check and BackupContext receives null.
                f = (savedSettingHome != null) ? new File(savedSettingHome) : null;
                if (f != null && (!f.exists() || !f.isDirectory()))
                {
                    throw new Exception("[UploadOracleDBData.main] SETTING_HOME '" + f.getAbsolutePath() +
                                        "' does not exist.");
                }

                BackupContext backupContext = new BackupContext(obmHome, savedSettingHome);
                // The backup type is passed unparsed and the option argument is the empty string.
                uploadBackupSet(backupContext, backupSetId, backupJob, backupType, "");
                System.exit(0);
            }
        }
        catch (Throwable e)
        {
            // The tag and raw arguments go to printArgs before the stack trace, so the failing
            // invocation can be seen in the log.
            printArgs("[UploadOracleDBData.main]", args);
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
        // Checked after the id lookup but before its result is used, so a disabled Oracle module
        // throws even when the set cannot be found.
        if (!backupContext.getProfileAccount().checkOracle())
        {
            throw new Exception(BackupContext.getRes().getMessage("BS_ORACLE_MODULE_NOT_ENABLED"));
        }
        else if (backupSet != null)
        {
            BackupSetEvent event = new BackupSetEvent();
            // Each run creates its own event, given to enableBackupPrivilege2 before the task is
            // built with it.
            BackupRequestTask.enableBackupPrivilege2(backupSet, event);
            OracleDbBackupTask backupCmd = new OracleDbBackupTask(backupContext,
                backupSet.getId(),
                backupJob,
                backupType,
                event, option);
            backupCmd.run();
        }
        else
        {
            // When no set has this id, the argument is tried as a set name, and the task receives
            // the matched set's own id.
            backupSet = backupContext.getProfileAccount().getBackupSetByName(backupSetId);
            if (backupSet != null)
            {
                BackupSetEvent event = new BackupSetEvent();
                BackupRequestTask.enableBackupPrivilege2(backupSet, event);
                OracleDbBackupTask backupCmd = new OracleDbBackupTask(backupContext, backupSet.getId(), backupJob, backupType, event, option);
                backupCmd.run();
            }
            else
            {
                // Neither lookup matched; this reaches main's catch, which exits with -1.
                throw new Exception("[UploadOracleDBData.uploadBackupSet] Cannot find Backup Set '" + backupSetId +
                                    "'");
            }
        }
    }
}
