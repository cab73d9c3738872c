/*
 * Command-line entry point that runs one Lotus Notes backup job for a backup set. main checks the
 * arguments and directories and builds a BackupContext from the home and optional setting
 * directories. uploadBackupSet then fetches the profile, checks that the Lotus Notes module is
 * enabled, resolves the set by id and then by name, and runs a LotusNotesBackupCmd with a new
 * BackupSetEvent. The process exits with 0 on success and -1 on any error.
 */
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.LotusNotesBackupCmd;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupRequestTask;

import java.io.File;

public class UploadLotusNotesData
    extends BackupSetUtils
{
    public static void main(String[] args)
    {
        try
        {
            // Four arguments are required and a fifth, the setting home, is optional; with fewer
            // than four only the usage line is printed and the process exits with -1.
            if (args.length < 4)
            {
                System.err.println("Usage: java UploadLotusNotesData [OBM_HOME] [BACKUP-SET-ID] [BACKUP_JOB] [BACKUP-TYPE] [SETTING_HOME]");
                System.exit( -1);
            }
            else
            {
                String obmHome = args[0];

                // Check obmHome
                File f = new File(obmHome);
                if (!f.exists() || !f.isDirectory())
                {
                    throw new Exception("[UploadLotusNotesData.main] OBM_HOME '" + f.getAbsolutePath() + "' does not exist.");
                }

                String backupSetId = args[1];
                String backupJob = args[2];
                String backupType = args[3];
                // Without a fifth argument the setting home stays null, which skips the directory
                // check and is handed to BackupContext as null.
                String savedSettingHome = (args.length > 4) ? args[4] : null;
                if (savedSettingHome != null)
                {
                    f = new File(savedSettingHome);
                    if (!f.exists() || !f.isDirectory())
                    {
                        throw new Exception("[UploadLotusNotesData.main] SETTING_HOME '" + f.getAbsolutePath() + "' does not exist.");
                    }
                }

                BackupContext backupContext = new BackupContext(obmHome, savedSettingHome);
                // The empty string fills the option argument of the backup command; backupType is
                // passed on as given, without parsing.
                uploadBackupSet(backupContext, backupSetId, backupJob, backupType, "");
                System.exit(0);
            }
        }
        catch (Throwable e)
        {
            // Any Throwable, including the directory-check exceptions above, ends here: the raw
            // arguments are logged through the inherited printArgs before the stack trace, and the
            // exit code is -1.
            printArgs("[UploadLotusNotesData.main]", args);
            e.printStackTrace(System.err);
            System.exit( -1);
        }
    }

    private static void uploadBackupSet(BackupContext backupContext, String backupSetId, String backupJob, String backupType, String option)
        throws Exception
    {
        // The profile is fetched before getProfileAccount is consulted for either the module flag
        // or the set.
        fetchProfileWithRetry(backupContext);
        BackupSet backupSet = backupContext.getProfileAccount().getBackupSet(backupSetId);
        // The module check comes before the null check, so a disabled module raises LotusExpt even
        // when the set id matches nothing.
        if (!backupContext.getProfileAccount().checkLotusNotes())
        {
            throw new LotusExpt(BackupContext.getRes().getMessage("BS_LOTUS_NOTES_MODULE_NOT_ENABLED"));
        }
        else if (backupSet != null)
        {
            BackupSetEvent event = new BackupSetEvent();
            // Each run gets its own event instance, given first to enableBackupPrivilege2 and then
            // to the command.
            BackupRequestTask.enableBackupPrivilege2(backupSet, event);
            new LotusNotesBackupCmd(backupContext, backupSet.getId(), backupJob, backupType, event, option).run();
        }
        else
        {
            // When no set has this id, the same argument is tried as a set name; the command then
            // receives the found set's own id, not the argument.
            backupSet = backupContext.getProfileAccount().getBackupSetByName(backupSetId);
            if (backupSet != null)
            {
                BackupSetEvent event = new BackupSetEvent();
                BackupRequestTask.enableBackupPrivilege2(backupSet, event);
                new LotusNotesBackupCmd(backupContext, backupSet.getId(), backupJob, backupType, event, option).run();
            }
            else
            {
                throw new Exception("[UploadLotusNotesData.uploadBackupSet] Cannot find Backup Set '" + backupSetId + "'");
            }
        }
    }
}
