/*
 * Runs one Lotus Domino backup as a command-line tool. main validates the arguments and
 * directories, builds a BackupContext from the OBM home and optional setting home, and passes the
 * set ID, job name and type to spoolBackupSet. spoolBackupSet fetches the profile, finds the set
 * and runs a LotusBackupJob on it. Any Throwable ends the process with status -1; a finished run
 * exits with 0.
 */
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.LotusBackupJob;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupRequestTask;

import java.io.File;

/**
 * This example shows how to spool Lotus Domino backup data.
 */
public class SpoolLotusDominoData extends BackupSetUtils
{
    /**
     * The main method.
     * @param    args    OBM home, backup set ID, backup job, backup type and setting home
     */
    public static void main(String[] args)
    {
        try
        {
            // Four arguments are required and SETTING_HOME is optional, so three or fewer
            // arguments print the usage line and exit with -1.
            if(args.length < 4)
            {
                System.err.println("Usage: java SpoolLotusDominoData [OBM_HOME] [BACKUP-SET-ID] [BACKUP_JOB] [BACKUP-TYPE] [SETTING_HOME]");
                System.exit(-1);
                return;
            }
            
            String sObmHome = args[0];
            File   oObmHome = new File(sObmHome);
            if (!oObmHome.exists() || !oObmHome.isDirectory())
            {
                throw new Exception("[SpoolLotusDominoData.main] OBM_HOME '" + oObmHome.getAbsolutePath() + "' does not exist.");
            }
            
            String sBackupSetId   = args[1];
            String sBackupJobName = args[2];
            String sBackupType    = args[3];

            // With exactly four arguments the setting home is null, its directory check is skipped
            // and BackupContext receives null.
            String sSettingHome = args.length > 4 ? args[4] : null;

            File oSettingHome = sSettingHome != null ? new File(sSettingHome) : null;
            if (oSettingHome != null && (!oSettingHome.exists() || !oSettingHome.isDirectory()))
            {
                throw new Exception("[SpoolLotusDominoData.main] SETTING_HOME '" + oSettingHome.getAbsolutePath() + "' does not exist.");
            }

            BackupContext oBackupContext = new BackupContext(sObmHome, sSettingHome);
            
            spoolBackupSet(oBackupContext, sBackupSetId, sBackupJobName, sBackupType);
            System.exit(0);
        }
        catch (Throwable t)
        {
            // Validation errors and backup errors both land here, and the arguments are printed
            // under the class tag before the stack trace.
            printArgs("[SpoolLotusDominoData.main]", args);
            t.printStackTrace(System.err);
            System.exit(-1);
        }
    }

    private static void spoolBackupSet(BackupContext oBackupContext, String sBackupSetId, String sBackupJobName, String sBackupType) throws Throwable
    {
    	// Runs before any getUserProfile lookup, so a throw here stops the run before a set is
    	// searched.
    	fetchProfileWithRetry(oBackupContext);
    	
        BackupSet oBackupSet = oBackupContext.getUserProfile().getBackupSet(sBackupSetId);
    	if(oBackupSet != null)
    	{
            BackupSetEvent oBackupSetEvent = new BackupSetEvent();
    		// The same event object goes to the privilege call and then to the job.
    		BackupRequestTask.enableBackupPrivilege2(oBackupSet, oBackupSetEvent);

    		(new LotusBackupJob(oBackupContext,
					            oBackupSet.getId(),
					            sBackupJobName,
					            sBackupType,
					            oBackupSetEvent
					            )
    		).run();

    		return;
    	}
    	else
    	{
        	// Tried only when no regular set has this ID; if neither lookup finds it, control
        	// falls through to the exception below.
        	BackupSet oReplicationTempBackupSet = oBackupContext.getUserProfile().getReplicationTempBackupSet(sBackupSetId);
        	if(oReplicationTempBackupSet != null)
        	{
                BackupSetEvent oBackupSetEvent = new BackupSetEvent();
        		BackupRequestTask.enableBackupPrivilege2(oReplicationTempBackupSet, oBackupSetEvent);

        		(new LotusBackupJob(oBackupContext,
					        		oReplicationTempBackupSet.getId(),
					        		sBackupJobName,
					        		sBackupType,
					        		oBackupSetEvent
					        		)
        		).run();

        		return;
        	}
    	}

    	throw new Exception("[SpoolLotusDominoData.spoolBackupSet] Cannot find Backup Set '" + sBackupSetId + "'");
    }
}
