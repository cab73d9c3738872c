/*
 * Runs one system state backup from the command line through SystemStateBackupTask2. main checks
 * the arguments and directories, builds a BackupContext and calls spoolBackupSet with only the set
 * ID and job name. spoolBackupSet fetches the profile, finds the set as a regular or replication
 * temporary set, and runs the task with an empty string as its fourth argument. Any Throwable
 * prints its stack trace and exits with -1.
 */
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.SystemStateBackupTask2;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupRequestTask;

import java.io.File;

/**
 * This example shows how to spool Systemstate backup data.
 */
public class SpoolSystemStateData extends BackupSetUtils
{
    /**
     * The main method.
     * @param    args    OBM home, backup set ID, backup job, backup type and setting home
     */
    public static void main(String[] args)
    {
        try
        {
        	// Four arguments are still required, so a BACKUP-TYPE value must be supplied on the
        	// command line.
        	if(args.length < 4)
            {
        		System.err.println("Usage: java SpoolSystemStateData [OBM_HOME] [BACKUP-SET-ID] [BACKUP_JOB] [BACKUP-TYPE] [SETTING_HOME]");
            	System.exit(-1);
            	return;
            }

            String sObmHome = args[0];
            File   oObmHome = new File(sObmHome);
            if (!oObmHome.exists() || !oObmHome.isDirectory())
            {
            	throw new Exception("[SpoolSystemStateData.main] OBM_HOME '" + oObmHome.getAbsolutePath() + "' does not exist.");
            }

            String sBackupSetId = args[1];
            String sBackupJobName = args[2];
            String sBackupType = args[3];

            String sSettingHome = args.length > 4 ? args[4] : null;

            File oSettingHome = sSettingHome != null ? new File(sSettingHome) : null;
            if (oSettingHome != null && (!oSettingHome.exists() || !oSettingHome.isDirectory()))
            {
                throw new Exception("[SpoolSystemStateData.main] SETTING_HOME '" + oSettingHome.getAbsolutePath() + "' does not exist.");
            }

            BackupContext oBackupContext = new BackupContext(sObmHome, sSettingHome);

            // The backup type is not passed on; the task is given the job name and an empty string
            // instead.
            spoolBackupSet(oBackupContext, sBackupSetId, sBackupJobName);
            System.exit(0);
        }
        catch (Throwable t)
        {
        	// Only the stack trace is printed here; the arguments are not echoed.
        	t.printStackTrace(System.err);
        	System.exit(-1);
        }
    }

    private static void spoolBackupSet(BackupContext oBackupContext, String sBackupSetId, String sBackupJobName) throws Throwable
    {
    	// Comes before the profile lookups, so a failure here skips both of them.
    	fetchProfileWithRetry(oBackupContext);

        BackupSet oBackupSet = oBackupContext.getUserProfile().getBackupSet(sBackupSetId);
        if (oBackupSet != null)
        {
            BackupSetEvent oBackupSetEvent = new BackupSetEvent();
            // The event is shared by the privilege call and the task.
            BackupRequestTask.enableBackupPrivilege2(oBackupSet, oBackupSetEvent);

            (new SystemStateBackupTask2(oBackupContext,
                                     oBackupSet.getId(),
                                     sBackupJobName,
                                     "",
                                     oBackupSetEvent)
                    ).run();

            // return ends the regular branch before the not-found exception.
            return;
        }
        else
        {
            // A replication temporary set is tried only after the regular lookup returned null;
            // when both miss, control reaches the exception.
            BackupSet oReplicationTempBackupSet = oBackupContext.getUserProfile().getReplicationTempBackupSet(sBackupSetId);
            if (oReplicationTempBackupSet != null)
            {
                BackupSetEvent oBackupSetEvent = new BackupSetEvent();
                BackupRequestTask.enableBackupPrivilege2(oReplicationTempBackupSet, oBackupSetEvent);

                (new SystemStateBackupTask2(oBackupContext,
                        oReplicationTempBackupSet.getId(),
                                            sBackupJobName,
                                            "",
                                            oBackupSetEvent)
                ).run();

                return;
            }
        }

    	throw new Exception("[SpoolSystemStateData.spoolBackupSet] Cannot find Backup Set '" + sBackupSetId + "'");
    }
}
