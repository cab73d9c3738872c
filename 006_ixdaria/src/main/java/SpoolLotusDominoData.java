/*
 * Runs only the spool step of a Lotus Domino backup for one backup set in a given job directory.
 * main checks that the home and optional settings directories exist, builds an AppContext and
 * calls spoolBackupSet. That method looks the set up by ID, then by name, and runs a
 * LotusDominoSpoolTask on the first match. The process exits with status 0 on success and -1 on
 * any failure.
 */
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.LotusDominoSpoolTask;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.bset.file.BackupRequestTask;

import java.io.File;

public class SpoolLotusDominoData extends ToolBase 
{
    public static void main(String[] args)
    {
        try
        {
            // The home, set identifier, job name and type are required. The fifth argument,
            // SETTING_HOME, is optional.
            if (args.length < 4)
            {
                System.err.println("Usage: java SpoolLotusDominoData [OBM_HOME] [BACKUP-SET-ID] [BACKUP_JOB] [BACKUP-TYPE] [SETTING_HOME]");
                System.exit(-1);
                return;
            }

            // retrieve obm home
            String obmHome = args[0];
            
            File f = new File(obmHome);
            if (!f.exists() || !f.isDirectory())
            {
            	String errMsg = "[SpoolLotusDominoData.main] OBM_HOME '" + f.getAbsolutePath() + "' does not exist.";
                throw new Exception(errMsg);
            }
            
            // retrieve backup_set_id
            String sid = args[1];

            // retrieve backup_job_name
            String jobName = args[2];

            // retrieve backup_type
            String type = args[3];

            // retrieve setting_home, which is optional
            String settingHome = (args.length > 4) ? args[4] : null;
            
            if (settingHome != null)
            {
                f  = new File(settingHome);
                if (!f.exists() || !f.isDirectory())
                {
                	String errMsg = "[SpoolLotusDominoData.main] SETTING_HOME '" + f.getAbsolutePath() + "' does not exist.";
                    throw new Exception(errMsg);
                }
            }

            // run backup set
            AppContext appCtx = new AppContext(obmHome, settingHome);
            spoolBackupSet(appCtx, sid, jobName, type);

            System.exit(0);
        }
        catch (Throwable t)
        {
            // Failures log the arguments, print the stack trace to stderr and exit with status -1.
            logArgs("[SpoolLotusDominoData.main]", args);
            t.printStackTrace(System.err);
            System.exit(-1);
        }
    }

    private static void spoolBackupSet(AppContext appCtx, String sid, String jobName, String type)
    {
        try
        {
            // load backup_set
        	refreshProfile(appCtx);
            // The same argument is tried first as an ID, then as a name. For example, a value that
            // matches no ID but equals a set's name is found by the second lookup.
            BackupSet backupSet = appCtx.getBackupSetManager().findBackupSetById(sid);
            if (backupSet != null)
            {
                BackupSetEvent event = new BackupSetEvent();
                // No listener is attached to this event, unlike in RunBackupSet and SeedLoad.
                BackupRequestTask.enableBackupPrivilege2(backupSet, event);
                // The job name is passed where the other tools pass the work directory from
                // newBackupJob.
                LotusDominoSpoolTask spoolTask = new LotusDominoSpoolTask(appCtx, backupSet.getSessionId(), jobName, type, event);
                spoolTask.run();

                return;
            }

            // fall back to the second lookup
            backupSet = appCtx.getBackupSetManager().findBackupSetByName(sid);
            if (backupSet != null)
            {
                BackupSetEvent event = new BackupSetEvent();
                BackupRequestTask.enableBackupPrivilege2(backupSet, event);
                LotusDominoSpoolTask spoolTask = new LotusDominoSpoolTask(appCtx, backupSet.getSessionId(), jobName, type, event);
                spoolTask.run();
                return;
            }

            // Reached only when neither lookup finds a set. The exception leaves through
            // sneakyThrow unwrapped and ends in main's handler.
            throw new Exception(
            	"[SpoolLotusDominoData.spoolBackupSet] Cannot find Backup Set '" + sid + "'");
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Rethrows any throwable without wrapping it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
    	throw (T) thrown;
    }
}
