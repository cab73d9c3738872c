/*
 * Command-line entry point that runs one Microsoft SQL Server backup job. main checks for four
 * required arguments and an optional setting directory, confirms the directories exist, builds a
 * BackupContext and hands the set id, job name and backup type to uploadBackupSet. That method
 * fetches the profile, throws SQLServerExpt when the SQL Server module is not enabled, finds the
 * set by id or else by name, and runs an MsSqlBackupCmd with a new BackupSetEvent. Any Throwable
 * prints the arguments and stack trace and exits with -1.
 */
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.MsSqlBackupCmd;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupRequestTask;

import java.io.File;

public class UploadMSSQLData
    extends BackupSetUtils
{
    public static void main(String[] args)
    {
        try
        {
            // Fewer than four arguments print the usage line and exit with -1; a fifth argument,
            // the setting home, is optional.
            if (args.length < 4)
            {
                System.err.println(
                    "Usage: java UploadMSSQLData [OBM_HOME] [BACKUP-SET-ID] [BACKUP_JOB] [BACKUP-TYPE] [SETTING_HOME]");
                System.exit( -1);
            }
            else
            {
                String obmHome = args[0];

                // Check obmHome
                File f = new File(obmHome);
                if (!f.exists() || !f.isDirectory())
                {
                    throw new Exception("[UploadMSSQLData.main] OBM_HOME '" + f.getAbsolutePath() +
                                        "' does not exist.");
                }

                String backupSetId = args[1];
                String backupJob = args[2];
                String backupType = args[3];
                String savedSettingHome = (args.length > 4) ? args[4] : null;
                // The setting-home File exists only when a fifth argument was given; otherwise the
                // check is skipped and null goes to BackupContext.
                f = (savedSettingHome != null) ? new File(savedSettingHome) : null;
                if (f != null && (!f.exists() || !f.isDirectory()))
                {
                    throw new Exception("[UploadMSSQLData.main] SETTING_HOME '" + f.getAbsolutePath() +
                                        "' does not exist.");
                }

                BackupContext backupContext = new BackupContext(obmHome, savedSettingHome);
                // The empty string is the option argument; backupType is passed on exactly as
                // typed.
                uploadBackupSet(backupContext, backupSetId, backupJob, backupType, "");
            }
        }
        catch (Throwable e)
        {
            // The tag and raw arguments are printed through printArgs before the stack trace, then
            // the exit code is -1.
            printArgs("[UploadMSSQLData.main]", args);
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
        // Evaluated after the id lookup but before its result is used, so a disabled module throws
        // SQLServerExpt even for an unknown set.
        if (!backupContext.getProfileAccount().checkMSSQL())
        {
            throw new SQLServerExpt(BackupContext.getRes().getMessage("BS_MSSQL_MODULE_NOT_ENABLED"));
        }
        else if (backupSet != null)
        {
            // Each run gets its own event, given first to enableBackupPrivilege2 and then to the
            // command.
            BackupSetEvent event = new BackupSetEvent();
            BackupRequestTask.enableBackupPrivilege2(backupSet, event);
            new MsSqlBackupCmd(backupContext,
                               backupSet.getId(),
                               backupJob,
                               backupType,
                               event, option).run();
        }
        else
        {
            // No set has this id, so the argument is retried as a set name; the command then
            // receives the matched set's id.
            backupSet = backupContext.getProfileAccount().getBackupSetByName(backupSetId);
            if (backupSet != null)
            {
                BackupSetEvent event = new BackupSetEvent();
                BackupRequestTask.enableBackupPrivilege2(backupSet, event);
                new MsSqlBackupCmd(backupContext,
                                   backupSet.getId(),
                                   backupJob,
                                   backupType,
                                   event, option).run();
            }
            else
            {
                // Neither lookup matched; this reaches main's catch and ends the process with -1.
                throw new Exception("[UploadMSSQLData.uploadBackupSet] Cannot find Backup Set '" + backupSetId + "'");
            }
        }
    }
}
