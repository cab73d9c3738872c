package unnamed;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.BackupSet;
import com.ixdaria.obc.BackupContext;
import com.ixdaria.obc.OracleBackupJob;
import com.ixdaria.obc.LoginException;
import com.ixdaria.obc.UnspecifiedException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 * Command-line entry that runs a backup job for an Oracle database backup set.
 */
public class SpoolOracleDBData extends ObmCallInterface
{
    /**
     * Arguments are OBM_HOME, backup set ID, job name, backup type and SETTING_HOME, in that
     * order. The exit code is -1 on any thrown failure and 0 otherwise.
     */
    public static final void main(String[] args)
    {
        try {

            // With fewer than four arguments the JVM stops here, so nothing below runs.
            if (args.length < 4)
            {
                System.err.println("Usage: java SpoolOracleDBData [OBM_HOME] [BACKUP-SET-ID] [BACKUP_JOB] [BACKUP-TYPE] [SETTING_HOME]");
                System.exit(-1);
            }

            /* 1. Instantiate an BackupContext object with the OBM HOME */
            String obmHomeValue = args[0];

            // If given OBM_HOME doesn't exist, abort
            File fObmHome = new File(obmHomeValue);
            // A path that exists but is a plain file is rejected too.
            if (!fObmHome.exists() || !fObmHome.isDirectory())
                throw new Exception("[SpoolOracleDBData.main] OBM_HOME '" + fObmHome.getAbsolutePath() + "' does not exist.");

            // Get the rest of the arguments
            String backupSetId   = args[1];
            String backupJobName = args[2];
            String backupJobType = args[3];

            // Null with only four arguments; the SETTING_HOME check below is then skipped.
            String settingHomeValue = args.length > 4 ? args[4] : null;

            // If given SETTING_HOME doesn't exist, abort
            File fSettingHome = settingHomeValue != null ? new File(settingHomeValue) : null;
            if (fSettingHome != null && (!fSettingHome.exists() || !fSettingHome.isDirectory()))
                throw new Exception("[SpoolOracleDBData.main] SETTING_HOME '" + fSettingHome.getAbsolutePath() + "' does not exist.");

            BackupContext backupContext = new BackupContext(obmHomeValue, settingHomeValue);

            spoolOracleDBBackupSet(backupContext, backupSetId, backupJobName, backupJobType);

            // Reached only after a backup job has run, because an unmatched backup set ID throws.
            System.exit(0);
        }
        catch (Throwable e)
        {
            // Throwable is caught, so errors as well as exceptions print the arguments and stack
            // trace before exit code -1.
            printArguments("[SpoolOracleDBData.main]", args);
            e.printStackTrace(System.err);
            System.exit(-1);
        }

    } // main()


    /**
     * Lists every backup set, then runs an Oracle job for the set with this ID. Only the four
     * declared exception types can leave this method as checked exceptions.
     */
    private static final void spoolOracleDBBackupSet(BackupContext backupContext, String backupSetId, String backupJobName, String backupJobType) throws UnspecifiedException, LoginException, IOException, SQLException
    {
        /* 2. List all the backup sets and print each one of them out */
        listBackupSets(backupContext);

        // List full structure of the backup set with given backup set id (Oracle Backup Set)
        BackupSet backupSet = backupContext.getBackupSetManager().findBackupSet(backupSetId);
        if (backupSet != null)
        {
            printBackupSet(backupSet);

            BackupSetEvent e = null;

            e = new BackupSetEvent();
            OracleBackupJob backupJob = new OracleBackupJob(backupContext, backupSet.getSettings(), backupJobName, backupJobType, e);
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
            OracleBackupJob backupJob = new OracleBackupJob(backupContext, backupSet.getSettings(), backupJobName, backupJobType, e);
            backupJob.run();

            return;
        } // if (backupSet != null)

        // An unknown ID goes to stderr and then throws, so main exits with -1.
        System.err.println("[SpoolOracleDBData.spoolBackupSet] Cannot find Backup Set '" + backupSetId + "'");
        throw new IOException("[SpoolOracleDBData.spoolBackupSet] Cannot find Backup Set '" + backupSetId + "'");
    }

} // Class SpoolOracleDBData
