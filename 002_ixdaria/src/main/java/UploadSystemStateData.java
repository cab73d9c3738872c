/*
 * Command-line entry point that runs one system state backup job. main requires the home
 * directory, set id, job and backup type, accepts an optional setting directory, checks both
 * directories and builds a BackupContext. uploadBackupSet fetches the profile, resolves the set by
 * id or else by name, and runs a SystemStateBackupTask3 with a new BackupSetEvent; no module check
 * is made before the task runs. Success exits with 0 and any Throwable exits with -1 after
 * printing its stack trace.
 */
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.SystemStateBackupTask3;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupRequestTask;

import java.io.File;

public class UploadSystemStateData
    extends BackupSetUtils
{
    public static void main(String[] args)
    {
        try
        {
            // Fewer than four arguments print the usage line and end the process with -1.
            if (args.length < 4)
            {
                System.err.println(
                    "Usage: java UploadSystemStateData [OBM_HOME] [BACKUP-SET-ID] [BACKUP_JOB] [BACKUP-TYPE] [SETTING_HOME]");
                System.exit( -1);
            }
            else
            {
                String obmHome = args[0];

                // Check obmHome
                File f = new File(obmHome);
                if (!f.exists() || !f.isDirectory())
                {
                    throw new Exception("[UploadSystemStateData.main] OBM_HOME '" + f.getAbsolutePath() +
                                        "' does not exist.");
                }

                String backupSetId = args[1];
                String backupJob = args[2];
                // The fourth argument must be present to pass the length check, and it is handed
                // to uploadBackupSet.
                String backupType = args[3];
                String savedSettingHome = (args.length > 4) ? args[4] : null;
                // A File exists only when the fifth argument was given; otherwise the directory
                // check is skipped and BackupContext gets null.
                f = (savedSettingHome != null) ? new File(savedSettingHome) : null;
                if (f != null && (!f.exists() || !f.isDirectory()))
                {
                    throw new Exception("[UploadSystemStateData.main] SETTING_HOME '" + f.getAbsolutePath() +
                                        "' does not exist.");
                }

                BackupContext backupContext = new BackupContext(obmHome, savedSettingHome);
                uploadBackupSet(backupContext, backupSetId, backupJob, backupType, "");
                System.exit(0);
            }
        }
        catch (Throwable e)
        {
            // This catch prints only the stack trace; the arguments are not logged before the -1
            // exit.
            e.printStackTrace(System.err);
            System.exit( -1);
        }
    }

    private static void uploadBackupSet(BackupContext backupContext, String backupSetId, String backupJob,
                                        String backupType, String option)
        throws Exception
    {
        // The profile is fetched before the account is asked for the set.
        fetchProfileWithRetry(backupContext);
        BackupSet backupSet = backupContext.getProfileAccount().getBackupSet(backupSetId);
        if (backupSet != null)
        {
            BackupSetEvent event = new BackupSetEvent();
            BackupRequestTask.enableBackupPrivilege2(backupSet, event);
            // The empty string fills the slot where the other upload tools pass the backup type,
            // and the option from main is also empty.
            SystemStateBackupTask3 backupCmd = new SystemStateBackupTask3(backupContext,
                backupSet.getId(),
                backupJob,
                "",
                event, option);
            backupCmd.run();
        }
        else
        {
            // No set has this id, so the argument is retried as a set name; the task receives the
            // found set's own id.
            backupSet = backupContext.getProfileAccount().getBackupSetByName(backupSetId);
            if (backupSet != null)
            {
                BackupSetEvent event = new BackupSetEvent();
                BackupRequestTask.enableBackupPrivilege2(backupSet, event);
                SystemStateBackupTask3 backupCmd = new SystemStateBackupTask3(backupContext, backupSet.getId(), backupJob, "", event, option);
                backupCmd.run();
            }
            else
            {
                // Neither id nor name matched; the exception reaches main's catch, which exits
                // with -1.
                throw new Exception("[UploadSystemStateData.uploadBackupSet] Cannot find Backup Set '" + backupSetId +
                                    "'");
            }
        }
    }
}
