/*
 * Runs one MySQL backup from the command line using DbBackupJob. main needs at least the OBM home,
 * set ID, job name and backup type, with an optional setting home, and both homes must be existing
 * directories. spoolBackupSet fetches the profile and finds the set as a regular or replication
 * temporary set. It enables the backup privilege on a new event and runs the job, throwing when
 * the ID matches neither kind of set. Errors exit with -1, success with 0.
 */
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.DbBackupJob;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupRequestTask;

import java.io.File;

/**
 * This example shows how to spool MySQL backup data.
 */
public class SpoolMySQLData extends BackupSetUtils
{
    /**
     * The main method.
     * @param    args    OBM home, backup set ID, backup job, backup type and setting home
     */
    public static void main(String[] args)
    {
        try
        {
            if(args.length < 4)
            {
            	System.err.println("Usage: java SpoolMySQLData [OBM_HOME] [BACKUP-SET-ID] [BACKUP_JOB] [BACKUP-TYPE] [SETTING_HOME]");
            	System.exit(-1);
            	return;
            }

            String sObmHome = args[0];
            File   oObmHome = new File(sObmHome);
            // Checked before the other arguments are read, so a bad OBM home fails even when the
            // rest is valid.
            if (!oObmHome.exists() || !oObmHome.isDirectory())
            {
            	throw new Exception("[SpoolMySQLData.main] OBM_HOME '" + oObmHome.getAbsolutePath() + "' does not exist.");
            }

            String sBackupSetId = args[1];
            String sBackupJobName = args[2];
            String sBackupType = args[3];

            // A missing fifth argument leaves this null, and BackupContext receives that null.
            String sSettingHome = args.length > 4 ? args[4] : null;

            File oSettingHome = sSettingHome != null ? new File(sSettingHome) : null;
            if (oSettingHome != null && (!oSettingHome.exists() || !oSettingHome.isDirectory()))
            {
                throw new Exception("[SpoolMySQLData.main] SETTING_HOME '" + oSettingHome.getAbsolutePath() + "' does not exist.");
            }

            BackupContext oBackupContext = new BackupContext(sObmHome, sSettingHome);

            spoolBackupSet(oBackupContext, sBackupSetId, sBackupJobName, sBackupType);
            // Only reached when spoolBackupSet returned, which happens after a job ran.
            System.exit(0);
        }
        catch (Throwable t)
        {
        	// The tag identifies this tool in the argument dump that comes before the stack trace.
        	printArgs("[SpoolMySQLData.main]", args);
        	t.printStackTrace(System.err);
        	System.exit(-1);
        }
    }

    private static void spoolBackupSet(BackupContext oBackupContext, String sBackupSetId, String sBackupJobName, String sBackupType) throws Throwable
    {
    	// The profile fetch comes before both lookups; if it throws, no job is started.
    	fetchProfileWithRetry(oBackupContext);

        // Looked up once; a null result falls through to the replication temporary branch.
        BackupSet oBackupSet = oBackupContext.getUserProfile().getBackupSet(sBackupSetId);
    	if(oBackupSet != null)
    	{
            BackupSetEvent oBackupSetEvent = new BackupSetEvent();
    		BackupRequestTask.enableBackupPrivilege2(oBackupSet, oBackupSetEvent);

    		(new DbBackupJob(oBackupContext,
                               oBackupSet.getId(),
                               sBackupJobName,
                               sBackupType,
                               oBackupSetEvent)
            ).run();

    		return;
    	}
    	else
    	{
        	BackupSet oReplicationTempBackupSet = oBackupContext.getUserProfile().getReplicationTempBackupSet(sBackupSetId);
        	if(oReplicationTempBackupSet != null)
        	{
                // A separate event is built for this branch, so each run path has its own.
                BackupSetEvent oBackupSetEvent = new BackupSetEvent();
        		BackupRequestTask.enableBackupPrivilege2(oReplicationTempBackupSet, oBackupSetEvent);

        		(new DbBackupJob(oBackupContext,
				                       oReplicationTempBackupSet.getId(),
				                       sBackupJobName,
				                       sBackupType,
				                       oBackupSetEvent)
        		).run();

        		return;
        	}
    	}

    	throw new Exception("[SpoolMySQLData.spoolBackupSet] Cannot find Backup Set '" + sBackupSetId + "'");
    }
}
