/*
 * Runs one Oracle database backup from the command line through OracleBackupTask. main validates
 * up to five positional arguments, of which only the setting home is optional, checks that the
 * homes are directories and builds a BackupContext. spoolBackupSet fetches the profile, resolves
 * the ID as a regular set or a replication temporary set, enables the backup privilege on a fresh
 * event and runs the task. The method lists checked exceptions in its signature, while main still
 * catches every Throwable and exits with -1.
 */
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.AcbNotSupportedException;
import com.ixdaria.encryptedio.AddOnModulesExceededException;
import com.ixdaria.encryptedio.BackupException;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.ClientTypeException;
import com.ixdaria.encryptedio.OracleBackupTask;
import com.ixdaria.encryptedio.PasswordIncorrectException;
import com.ixdaria.encryptedio.ServerStoppedException;
import com.ixdaria.encryptedio.UserLockedException;
import com.ixdaria.encryptedio.UserNotExistException;
import com.ixdaria.encryptedio.UserQuotaExceededException;
import com.ixdaria.encryptedio.UserSuspendedException;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupRequestTask;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 * This example shows how to spool Oracle Database backup data.
 */
public class SpoolOracleDBData extends BackupSetUtils
{
    /**
     * The main method.
     * @param    args    OBM home, backup set ID, backup job, backup type and setting home
     */
    public static void main(String[] args)
    {
        try
        {
        	// Four arguments are required; with fewer, the usage line goes to stderr and the
        	// process exits with -1.
        	if(args.length < 4)
            {
        		System.err.println("Usage: java SpoolOracleDBData [OBM_HOME] [BACKUP-SET-ID] [BACKUP_JOB] [BACKUP-TYPE] [SETTING_HOME]");
            	System.exit(-1);
            	return;
            }

            String sObmHome = args[0];
            File   oObmHome = new File(sObmHome);
            // Both conditions must hold, so a plain file at this path fails the same way a missing
            // one does.
            if (!oObmHome.exists() || !oObmHome.isDirectory())
            {
            	throw new Exception("[SpoolOracleDBData.main] OBM_HOME '" + oObmHome.getAbsolutePath() + "' does not exist.");
            }

            String sBackupSetId = args[1];
            String sBackupJobName = args[2];
            String sBackupType = args[3];

            // Five arguments set the setting home from args[4]; four leave it null.
            String sSettingHome = args.length > 4 ? args[4] : null;

            File oSettingHome = sSettingHome != null ? new File(sSettingHome) : null;
            if (oSettingHome != null && (!oSettingHome.exists() || !oSettingHome.isDirectory()))
            {
                throw new Exception("[SpoolOracleDBData.main] SETTING_HOME '" + oSettingHome.getAbsolutePath() + "' does not exist.");
            }

            // The context takes the OBM home and the setting home, which may be null, as strings.
            BackupContext oBackupContext = new BackupContext(sObmHome, sSettingHome);

            spoolBackupSet(oBackupContext, sBackupSetId, sBackupJobName, sBackupType);
            // Reached only after a backup ran, since an unknown set throws.
            System.exit(0);
        }
        catch (Throwable t)
        {
        	// Any exception from spoolBackupSet, including the IOException for an unknown ID,
        	// lands here and exits with -1.
        	printArgs("[SpoolOracleDBData.main]", args);
        	t.printStackTrace(System.err);
        	System.exit(-1);
        }
    }

    /**
     * Spools an Oracle set. A regular backup set is tried first, then a replication temporary set
     * with the same ID. It declares specific checked exceptions rather than Throwable, and each
     * one propagates to main. An unknown ID throws too.
     */
    private static void spoolBackupSet(BackupContext oBackupContext, String sBackupSetId, String sBackupJobName, String sBackupType) throws AcbNotSupportedException, AddOnModulesExceededException, BackupException, ClientTypeException, IOException, PasswordIncorrectException, ServerStoppedException, UserLockedException, UserNotExistException, UserQuotaExceededException, UserSuspendedException, SQLException
    {
    	// Runs before the lookups; any checked exception it can throw has to fit the method's
    	// throws list.
    	fetchProfileWithRetry(oBackupContext);

        BackupSet oBackupSet = oBackupContext.getUserProfile().getBackupSet(sBackupSetId);
    	if(oBackupSet != null)
    	{
            BackupSetEvent oBackupSetEvent = new BackupSetEvent();
    		// The same event goes to the privilege call and then to the task constructor.
    		BackupRequestTask.enableBackupPrivilege2(oBackupSet, oBackupSetEvent);

            // After run returns, the if/else ends and the method returns normally without an
            // explicit return.
            new OracleBackupTask(oBackupContext,
            					 oBackupSet.getId(),
            	                 sBackupJobName,
            	                 sBackupType,
            	                 oBackupSetEvent).run();

    	}
    	else
    	{
        	// Checked only when no regular set has the ID, so a regular set with the same ID takes
        	// priority.
        	BackupSet oReplicationTempBackupSet = oBackupContext.getUserProfile().getReplicationTempBackupSet(sBackupSetId);
        	if(oReplicationTempBackupSet != null)
        	{
                BackupSetEvent oBackupSetEvent = new BackupSetEvent();
        		BackupRequestTask.enableBackupPrivilege2(oReplicationTempBackupSet, oBackupSetEvent);

                // Same task type and arguments as the regular branch, but with the temporary set's
                // ID.
                new OracleBackupTask(oBackupContext,
		                             oReplicationTempBackupSet.getId(),
		                             sBackupJobName,
		                             sBackupType,
		                             oBackupSetEvent).run();


        	}
        	else
        	{
            	// Reported on stderr and thrown, so main exits with status -1.
            	System.err.println("[SpoolOracleDBData.spoolBackupSet] Cannot find Backup Set '" + sBackupSetId + "'");
            	throw new IOException("[SpoolOracleDBData.spoolBackupSet] Cannot find Backup Set '" + sBackupSetId + "'");
        	}
    	}
    }
}
