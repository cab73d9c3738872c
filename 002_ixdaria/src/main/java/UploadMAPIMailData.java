/*
 * Command-line entry point that runs one MAPI mail backup job. main validates its arguments and
 * the home and optional setting directories, then builds a BackupContext. uploadBackupSet fetches
 * the profile, resolves the set by id or else by name, and runs a MapiMessageBackupCmd with a new
 * BackupSetEvent. No backup type is taken; an optional fifth argument switches on debug output of
 * the command.
 */
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.MapiMessageBackupCmd;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupRequestTask;

import java.io.File;

public class UploadMAPIMailData
    extends BackupSetUtils
{
    public static void main(String[] args)
    {
        try
        {
            // Three arguments are required; the setting home and the debug flag are optional
            // fourth and fifth arguments.
            if (args.length < 3)
            {
                System.err.println("Usage: java UploadMAPIMailData [OBM_HOME] [BACKUP-SET-ID] [BACKUP_JOB] [SETTING_HOME] [DEBUG]");
                System.exit( -1);
            }
            else {
                String obmHome = args[0];

                // Check obmHome
                File f = new File(obmHome);
                if (!f.exists() || !f.isDirectory())
                {
                    throw new Exception("[UploadMAPIMailData.main] OBM_HOME '" + f.getAbsolutePath() + "' does not exist.");
                }

                String backupSetId = args[1];
                String backupJob = args[2];
                String savedSettingHome = (args.length > 3) ? args[3] : null;
                f = (savedSettingHome != null) ? new File(savedSettingHome) : null;
                if (f != null && (!f.exists() || !f.isDirectory()))
                {
                    throw new Exception("[UploadMSExchangeMailData.main] SETTING_HOME '" + f.getAbsolutePath() + "' does not exist.");
                }

                // Only the exact string "Y" turns debug on; "y", "yes" or a missing fifth argument
                // leave it off, and since arguments are positional, debug can be given only
                // together with a setting home.
                boolean blnDebug = (args.length > 4) ? "Y".equals(args[4]) : false;
                BackupContext backupContext = new BackupContext(obmHome, savedSettingHome);
                uploadBackupSet(backupContext, backupSetId, backupJob, blnDebug);
                System.exit(0);
            }
        }
        catch (Throwable e)
        {
            printArgs("[UploadMAPIMailData.main]", args);
            e.printStackTrace(System.err);
            System.exit( -1);
        }
    }

    private static void uploadBackupSet(BackupContext backupContext, String backupSetId, String backupJob, boolean blnDebug)
    {
        try
        {
            fetchProfileWithRetry(backupContext);
            BackupSet backupSet = backupContext.getProfileAccount().getBackupSet(backupSetId);
            if (backupSet != null)
            {
                BackupSetEvent event = new BackupSetEvent();
                BackupRequestTask.enableBackupPrivilege2(backupSet, event);
                // The option argument is the empty string and the debug flag comes from the fifth
                // command-line argument.
                new MapiMessageBackupCmd(backupContext, backupSet.getId(), backupJob, event, "", blnDebug).run();
            }
            else
            {
                // Falls back to treating the argument as a set name; if that also finds nothing,
                // the exception goes to the catch below.
                backupSet = backupContext.getProfileAccount().getBackupSetByName(backupSetId);
                if (backupSet == null)
                {
                    throw new Exception("[UploadMSExchangeMailData.uploadBackupSet] Cannot find Backup Set '" + backupSetId + "'");
                }

                BackupSetEvent event = new BackupSetEvent();
                BackupRequestTask.enableBackupPrivilege2(backupSet, event);
                new MapiMessageBackupCmd(backupContext, backupSet.getId(), backupJob, event, "", blnDebug).run();
            }
        }
        catch (Exception exp)
        {
            // Exceptions from the lookup or the command end the process here with -1, so main's
            // catch, which also logs the arguments, sees only Errors thrown from this method.
            exp.printStackTrace(System.err);
            System.exit( -1);
        }
    }
}
