/*
 * Runs one Microsoft Exchange backup from the command line through ExchangeBackupJob. main turns
 * the positional arguments into a BackupContext plus the set ID, job name and backup type.
 * spoolBackupSet then fetches the profile and resolves the set ID against regular sets first and
 * replication temporary sets second. It enables the backup privilege on a new event and runs the
 * job. Failures of any kind print the arguments and stack trace and exit with -1.
 */
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.ExchangeBackupJob;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupRequestTask;

import java.io.File;

/**
 * This example shows how to spool MS Exchange backup data.
 */
public class SpoolMSExchangeData extends BackupSetUtils
{
    /**
     * The main method.
     * @param    args    OBM home, backup set ID, backup job, backup type and setting home
     */
    public static void main(String[] args)
    {
        try
        {
    		// The usage line shows five arguments but only four are required; a fifth is read
    		// below if present.
    		if(args.length < 4)
            {
            	System.err.println("Usage: java SpoolMSExchangeData [OBM_HOME] [BACKUP-SET-ID] [BACKUP_JOB] [BACKUP-TYPE] [SETTING_HOME]");
            	System.exit(-1);
            	return;
            }
            
            String sObmHome = args[0];
            File   oObmHome = new File(sObmHome);
            if (!oObmHome.exists() || !oObmHome.isDirectory())
            {
            	throw new Exception("[SpoolMSExchangeData.main] OBM_HOME '" + oObmHome.getAbsolutePath() + "' does not exist.");
            }

            String sBackupSetId = args[1];
            String sBackupJobName = args[2];
            String sBackupType = args[3];

            // args.length > 4 guards the optional fifth argument; for example, five arguments make
            // args[4] the setting home.
            String sSettingHome = args.length > 4 ? args[4] : null;

            File oSettingHome = sSettingHome != null ? new File(sSettingHome) : null;
            if (oSettingHome != null && (!oSettingHome.exists() || !oSettingHome.isDirectory()))
            {
                throw new Exception("[SpoolMSExchangeData.main] SETTING_HOME '" + oSettingHome.getAbsolutePath() + "' does not exist.");
            }

            BackupContext oBackupContext = new BackupContext(sObmHome, sSettingHome);

            spoolBackupSet(oBackupContext, sBackupSetId, sBackupJobName, sBackupType);
            // The explicit exit gives status 0 once the job has returned.
            System.exit(0);
        }
        catch (Throwable t)
        {
        	printArgs("[SpoolMSExchangeData.main]", args);
        	t.printStackTrace(System.err);
        	System.exit(-1);
        }
    }

    private static void spoolBackupSet(BackupContext oBackupContext, String sBackupSetId, String sBackupJobName, String sBackupType) throws Throwable
    {
    	fetchProfileWithRetry(oBackupContext);

        // The regular set lookup wins: if both kinds of set share an ID, only the regular one is
        // run.
        BackupSet oBackupSet = oBackupContext.getUserProfile().getBackupSet(sBackupSetId);
    	if(oBackupSet != null)
    	{
            BackupSetEvent oBackupSetEvent = new BackupSetEvent();
    		// The job below receives the ID taken from the found set, not the raw argument string.
    		BackupRequestTask.enableBackupPrivilege2(oBackupSet, oBackupSetEvent);

    		(new ExchangeBackupJob(oBackupContext,
                                   oBackupSet.getId(),
                                   sBackupJobName,
                                   sBackupType,
                                   oBackupSetEvent)
            ).run();

    		return;
    	}
    	else
    	{
        	// Only consulted when the regular lookup returned null.
        	BackupSet oReplicationTempBackupSet = oBackupContext.getUserProfile().getReplicationTempBackupSet(sBackupSetId);
        	if(oReplicationTempBackupSet != null)
        	{
                BackupSetEvent oBackupSetEvent = new BackupSetEvent();
        		BackupRequestTask.enableBackupPrivilege2(oReplicationTempBackupSet, oBackupSetEvent);

        		(new ExchangeBackupJob(oBackupContext,
				                       oReplicationTempBackupSet.getId(),
				                       sBackupJobName,
				                       sBackupType,
				                       oBackupSetEvent)
        		).run();

        		return;
        	}
    	}

    	// The message names the ID as it was given on the command line.
    	throw new Exception("[SpoolMSExchangeData.spoolBackupSet] CCannot find Backup Set '" + sBackupSetId + "'");
    }
}
