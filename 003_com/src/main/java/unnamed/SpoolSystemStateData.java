package unnamed;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.BackupSet;
import com.ixdaria.obc.BackupRunner;
import com.ixdaria.obc.BackupContext;

import java.io.File;

/**
 * Command-line entry that runs a backup job for a system state backup set.
 */
public class SpoolSystemStateData extends ObmCallInterface
{
    /**
     * Arguments are OBM_HOME, backup set ID, job name, backup type and SETTING_HOME, in that
     * order. The exit code is 0 once the job has run and -1 on any failure.
     */
    public static final void main(String[] args)
    {
        try {

            // With fewer than four arguments the JVM stops here, so nothing below runs.
            if (args.length < 4)
            {
                System.err.println("Usage: java SpoolSystemStateData [OBM_HOME] [BACKUP-SET-ID] [BACKUP_JOB] [BACKUP-TYPE] [SETTING_HOME]");
                System.exit(-1);
            }

            /* 1. Instantiate an BackupContext object with the OBM HOME */
            String obmHomeValue = args[0];

            // If given OBM_HOME doesn't exist, abort
            File fObmHome = new File(obmHomeValue);
            // A path that exists but is a plain file is rejected too.
            if (!fObmHome.exists() || !fObmHome.isDirectory())
                throw new Exception("[SpoolSystemStateData.main] OBM_HOME '" + fObmHome.getAbsolutePath() + "' does not exist.");

            // Get the rest of the arguments
            String backupSetId   = args[1];
            String backupJobName = args[2];
            String backupJobType = args[3];

            // Null with only four arguments; the SETTING_HOME check below is then skipped.
            String settingHomeValue = args.length > 4 ? args[4] : null;

            // If given SETTING_HOME doesn't exist, abort
            File fSettingHome = settingHomeValue != null ? new File(settingHomeValue) : null;
            if (fSettingHome != null && (!fSettingHome.exists() || !fSettingHome.isDirectory()))
                throw new Exception("[SpoolSystemStateData.main] SETTING_HOME '" + fSettingHome.getAbsolutePath() + "' does not exist.");

            BackupContext backupContext = new BackupContext(obmHomeValue, settingHomeValue);

            spoolSystemStateBackupSet(backupContext, backupSetId, backupJobName);

            // Ends the JVM even if threads started by the job are still alive.
            System.exit(0);
        }
        catch (Throwable e)
        {
            // Unlike the other entries, a failure prints only the stack trace, not the arguments.
            e.printStackTrace(System.err);
            System.exit(-1);
        }

    } // main()


    /**
     * Lists every backup set, then runs a BackupRunner for the set with this ID. It throws if
     * neither lookup finds the set.
     */
    private static final void spoolSystemStateBackupSet(BackupContext backupContext, String backupSetId, String backupJobName) throws Exception
    {
        /* 2. List all the backup sets and print each one of them out */
        listBackupSets(backupContext);

        // List full structure of the backup set with given backup set id (System State Backup Set)
        BackupSet backupSet = backupContext.getBackupSetManager().findBackupSet(backupSetId);
        if (backupSet != null)
        {
            printBackupSet(backupSet);

            BackupSetEvent e = null;
            e = new BackupSetEvent();
            BackupRunner backupJob = new BackupRunner(backupContext, backupSet.getSettings(), backupJobName, "", e);
            backupJob.run();

            return;
        } // if (backupSet != null)


        // Not found by the first lookup, try the fallback lookup
        backupSet = backupContext.getBackupSetManager().findFallbackBackupSet(backupSetId);
        // Reached only when the first lookup returned null. A set found by the first lookup is
        // never looked up here.
        if (backupSet != null)
        {
            printBackupSet(backupSet);

            BackupSetEvent e = null;
            e = new BackupSetEvent();
            BackupRunner backupJob = new BackupRunner(backupContext, backupSet.getSettings(), backupJobName, "", e);
            backupJob.run();

            return;
        } // if (backupSet != null)

        throw new Exception("[SpoolSystemStateData.spoolBackupSet] Cannot find Backup Set '" + backupSetId + "'");
    }

} // Class SpoolSystemStateData
