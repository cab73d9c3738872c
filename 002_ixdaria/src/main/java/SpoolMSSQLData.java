/*
 * Runs one Microsoft SQL Server backup from the command line with SqlServerBackupJob. main checks
 * the arguments and directories, builds a BackupContext and calls spoolBackupSet. spoolBackupSet
 * fetches the profile and takes the set with the given ID from the regular sets, or else from the
 * replication temporary sets. It then runs the job with a privilege-enabled event. Any Throwable
 * prints the arguments and stack trace and exits with -1.
 */
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.SqlServerBackupJob;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupRequestTask;

import java.io.File;

/**
 * This example shows how to spool MS SQL Database backup data.
 */
public class SpoolMSSQLData extends BackupSetUtils
{
    /**
     * The main method.
     * @param    args    OBM home, backup set ID, backup job, backup type and setting home
     */
    public static void main(String[] args)
    {
        try
        {
        	// Fewer than four arguments print the usage line and exit with -1 before any file is
        	// touched.
        	if(args.length < 4)
            {
        		System.err.println("Usage: java SpoolMSSQLData [OBM_HOME] [BACKUP-SET-ID] [BACKUP_JOB] [BACKUP-TYPE] [SETTING_HOME]");
            	System.exit(-1);
            	return;
            }

            String sObmHome = args[0];
            File   oObmHome = new File(sObmHome);
            if (!oObmHome.exists() || !oObmHome.isDirectory())
            {
            	throw new Exception("[SpoolMSSQLData.main] OBM_HOME '" + oObmHome.getAbsolutePath() + "' does not exist.");
            }

            String sBackupSetId = args[1];
            String sBackupJobName = args[2];
            String sBackupType = args[3];

            String sSettingHome = args.length > 4 ? args[4] : null;

            // A null setting home yields no File, so the check below runs only when a fifth
            // argument was given.
            File oSettingHome = sSettingHome == null ? null : new File(sSettingHome);
            if (oSettingHome != null && (!oSettingHome.exists() || !oSettingHome.isDirectory()))
            {
                throw new Exception("[SpoolMSSQLData.main] SETTING_HOME '" + oSettingHome.getAbsolutePath() + "' does not exist.");
            }

            BackupContext oBackupContext = new BackupContext(sObmHome, sSettingHome);

            // On success main returns without calling System.exit, so the exit status comes from
            // the JVM ending normally.
            spoolBackupSet(oBackupContext, sBackupSetId, sBackupJobName, sBackupType);
        }
        catch (Throwable t)
        {
        	printArgs("[SpoolMSSQLData.main]", args);
        	t.printStackTrace(System.err);
        	System.exit(-1);
        }
    }

    private static void spoolBackupSet(BackupContext oBackupContext, String sBackupSetId, String sBackupJobName, String sBackupType) throws Throwable
    {
    	// Done first so that the lookups below come after the profile fetch.
    	fetchProfileWithRetry(oBackupContext);

        BackupSet oBackupSet = oBackupContext.getUserProfile().getBackupSet(sBackupSetId);
    	if(oBackupSet != null)
    	{
            BackupSetEvent oBackupSetEvent = new BackupSetEvent();
    		// The event is created here and shared between the privilege call and the job's
    		// constructor.
    		BackupRequestTask.enableBackupPrivilege2(oBackupSet, oBackupSetEvent);

    		(new SqlServerBackupJob(oBackupContext,
                                   oBackupSet.getId(),
                                   sBackupJobName,
                                   sBackupType,
                                   oBackupSetEvent)
            ).run();

    		return;
    	}
    	else
    	{
        	// Same ID, second kind of set; a match here runs the same job type.
        	BackupSet oReplicationTempBackupSet = oBackupContext.getUserProfile().getReplicationTempBackupSet(sBackupSetId);
        	if(oReplicationTempBackupSet != null)
        	{
                BackupSetEvent oBackupSetEvent = new BackupSetEvent();
        		BackupRequestTask.enableBackupPrivilege2(oReplicationTempBackupSet, oBackupSetEvent);

        		(new SqlServerBackupJob(oBackupContext,
				                       oReplicationTempBackupSet.getId(),
				                       sBackupJobName,
				                       sBackupType,
				                       oBackupSetEvent)
        		).run();

        		return;
        	}
    	}

    	// Thrown only when both lookups returned null.
    	throw new Exception("[SpoolMSSQLData.spoolBackupSet] Cannot find Backup Set '" + sBackupSetId + "'");
    }
}
