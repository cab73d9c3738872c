/*
 * Runs one Lotus Domino backup from the command line through LotusDominoBackupTask. main validates
 * the arguments and the OBM and optional setting home directories, builds a BackupContext and
 * calls uploadBackupSet with an empty schedule run time. uploadBackupSet fetches the profile and
 * stops unless the profile has Lotus Domino enabled. It then runs the task on the regular or
 * replication temporary set with the given ID. Any Throwable prints the arguments and stack trace
 * and exits with -1.
 */
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.LotusDominoBackupTask;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupRequestTask;

import java.io.File;

/**
 * This example shows how to upload Lotus Domino backup data.
 */
public class UploadLotusDominoData extends BackupSetUtils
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
        		System.err.println("Usage: java UploadLotusDominoData [OBM_HOME] [BACKUP-SET-ID] [BACKUP_JOB] [BACKUP-TYPE] [SETTING_HOME]");
            	System.exit(-1);
            	return;
            }

            String sObmHome = args[0];
            File   oObmHome = new File(sObmHome);
            if (!oObmHome.exists() || !oObmHome.isDirectory())
            {
            	throw new Exception("[UploadLotusDominoData.main] OBM_HOME '" + oObmHome.getAbsolutePath() + "' does not exist.");
            }

            String sBackupSetId = args[1];
            String sBackupJobName = args[2];
            String sBackupType = args[3];

            String sSettingHome = args.length > 4 ? args[4] : null;

            // The setting home is checked only when it is given; otherwise BackupContext receives
            // null.
            if (sSettingHome != null)
            {
                File oSettingHome = new File(sSettingHome);
                if (!oSettingHome.exists() || !oSettingHome.isDirectory())
                {
                    throw new Exception("[UploadLotusDominoData.main] SETTING_HOME '" + oSettingHome.getAbsolutePath() + "' does not exist.");
                }
            }

            BackupContext oBackupContext = new BackupContext(sObmHome, sSettingHome);

            // The fifth argument is always an empty string from this entry point.
            uploadBackupSet(oBackupContext, sBackupSetId, sBackupJobName, sBackupType, "");
            System.exit(0);
        }
        catch (Throwable t)
        {
        	printArgs("[UploadLotusDominoData.main]", args);
        	t.printStackTrace(System.err);
        	System.exit(-1);
        }
    }

    private static void uploadBackupSet(BackupContext oBackupContext, String sBackupSetId, String sBackupJobName, String sBackupType, String sScheduleRunTime) throws Throwable
    {
    	fetchProfileWithRetry(oBackupContext);    	

        // Looked up before the module check, but not used until that check passes.
        BackupSet oBackupSet = oBackupContext.getUserProfile().getBackupSet(sBackupSetId);
        
        // Checked before the set result is examined, so with the module disabled even an unknown
        // ID reports the BS_LOTUS_DOMINO_MODULE_NOT_ENABLED message rather than the not-found
        // exception.
        if (!oBackupContext.getUserProfile().isLotusDominoEnabled())
        {
            String sISB = BackupContext.getMessageBundle().getMessage("BS_LOTUS_DOMINO_MODULE_NOT_ENABLED");
            throw new LotusExpt(sISB);
        }        
        
        if(oBackupSet != null)
    	{
            BackupSetEvent oBackupSetEvent = new BackupSetEvent();
    		// The event is shared by the privilege call and the task, which also receives
    		// sScheduleRunTime.
    		BackupRequestTask.enableBackupPrivilege2(oBackupSet, oBackupSetEvent);

    		(new LotusDominoBackupTask(oBackupContext,
    				oBackupSet.getId(),
    				sBackupJobName,
    				sBackupType,
    				oBackupSetEvent,
    				sScheduleRunTime
    		)
    		).run();

    		return;
    	}
    	else
    	{
        	// Reached only when no regular set matched; a temporary set with the ID runs the same
        	// task.
        	BackupSet oReplicationTempBackupSet = oBackupContext.getUserProfile().getReplicationTempBackupSet(sBackupSetId);
        	if(oReplicationTempBackupSet != null)
        	{
                BackupSetEvent oBackupSetEvent = new BackupSetEvent();
        		BackupRequestTask.enableBackupPrivilege2(oReplicationTempBackupSet, oBackupSetEvent);

        		(new LotusDominoBackupTask(oBackupContext,
        				oReplicationTempBackupSet.getId(),
                        sBackupJobName,
                        sBackupType,
                        oBackupSetEvent,
                        sScheduleRunTime
    		)
    		).run();

                return;
        	}
    	}

    	// Thrown when the module is enabled but neither lookup found the ID.
    	throw new Exception("[UploadLotusDominoData.uploadBackupSet] Cannot find Backup Set '" + sBackupSetId + "'");
    }
}
