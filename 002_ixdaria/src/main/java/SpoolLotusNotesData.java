/*
 * Runs one Lotus Notes backup as a command-line tool, using DominoBackupJob. main checks the
 * arguments and requires the OBM home, and the setting home if given, to be existing directories.
 * It then builds a BackupContext and calls spoolBackupSet. spoolBackupSet fetches the profile,
 * looks the ID up as a regular set and then as a replication temporary set, and runs the job on
 * the first match. Errors exit with -1 after printing the arguments; success exits with 0.
 */
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.DominoBackupJob;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupRequestTask;

import java.io.File;

/**
 * This example shows how to spool Lotus Notes backup data.
 */
public class SpoolLotusNotesData extends BackupSetUtils
{
    /**
     * The main method.
     * @param    args    OBM home, backup set ID, backup job, backup type and setting home
     */
    public static void main(String[] args)
    {
        try
        {
            // args[3] is the last required argument, so a call with only OBM_HOME, set ID and job
            // name stops here with status -1.
            if(args.length < 4)
            {
                System.err.println("Usage: java SpoolLotusNotesData [OBM_HOME] [BACKUP-SET-ID] [BACKUP_JOB] [BACKUP-TYPE] [SETTING_HOME]");
                System.exit(-1);
                return;
            }
            
            String sObmHome = args[0];
            File   oObmHome = new File(sObmHome);
            // A path that exists but is not a directory gets the same 'does not exist' message.
            if (!oObmHome.exists() || !oObmHome.isDirectory())
            {
                throw new Exception("[SpoolLotusNotesData.main] OBM_HOME '" + oObmHome.getAbsolutePath() + "' does not exist.");
            }

            String sBackupSetId = args[1];
            String sBackupJobName = args[2];
            String sBackupType = args[3];

            String sSettingHome = args.length > 4 ? args[4] : null;

            File oSettingHome = sSettingHome != null ? new File(sSettingHome) : null;
            if (oSettingHome != null && (!oSettingHome.exists() || !oSettingHome.isDirectory()))
            {
                throw new Exception("[SpoolLotusNotesData.main] SETTING_HOME '" + oSettingHome.getAbsolutePath() + "' does not exist.");
            }

            BackupContext oBackupContext = new BackupContext(sObmHome, sSettingHome);

            spoolBackupSet(oBackupContext, sBackupSetId, sBackupJobName, sBackupType);
            // Reached only after the job's run returns, since a missing set throws.
            System.exit(0);
        }
        catch (Throwable t)
        {
            printArgs("[SpoolLotusNotesData.main]", args);
            t.printStackTrace(System.err);
            System.exit(-1);
        }
    }

    private static void spoolBackupSet(BackupContext oBackupContext, String sBackupSetId, String sBackupJobName, String sBackupType) throws Throwable
    {
    	// Called ahead of both profile lookups below.
    	fetchProfileWithRetry(oBackupContext);

        BackupSet oBackupSet = oBackupContext.getUserProfile().getBackupSet(sBackupSetId);
    	if(oBackupSet != null)
    	{
            // A new event is created for this run and passed both to the privilege call and to the
            // job.
            BackupSetEvent oBackupSetEvent = new BackupSetEvent();
    		BackupRequestTask.enableBackupPrivilege2(oBackupSet, oBackupSetEvent);

    		(new DominoBackupJob(oBackupContext,
					            oBackupSet.getId(),
					            sBackupJobName,
					            sBackupType,
					            oBackupSetEvent
					            )
    		).run();

    		// Returning here leaves the not-found exception at the end for the case where neither
    		// lookup matched.
    		return;
    	}
    	else
    	{
        	BackupSet oReplicationTempBackupSet = oBackupContext.getUserProfile().getReplicationTempBackupSet(sBackupSetId);
        	if(oReplicationTempBackupSet != null)
        	{
                BackupSetEvent oBackupSetEvent = new BackupSetEvent();
        		BackupRequestTask.enableBackupPrivilege2(oReplicationTempBackupSet, oBackupSetEvent);

        		(new DominoBackupJob(oBackupContext,
					        		oReplicationTempBackupSet.getId(),
					        		sBackupJobName,
					        		sBackupType,
					        		oBackupSetEvent
					        		)
        		).run();

        		return;
        	}
    	}

    	throw new Exception("[SpoolLotusNotesData.spoolBackupSet] Cannot find Backup Set '" + sBackupSetId + "'");
    }
}
