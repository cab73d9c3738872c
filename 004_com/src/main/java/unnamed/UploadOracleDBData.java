/*
 * Runs one Oracle database upload for a backup set from the command line. main checks the
 * arguments and the OBM_HOME and optional SETTING_HOME directories, builds an ObcConfig and passes
 * it to uploadOracleDbBackupSet. That method resolves the set, requires the Oracle module,
 * impersonates the set and runs an OracleBackupTask. The process exits with 0 after the task
 * returns and with -1 on bad usage or any throwable.
 */
package unnamed;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.ObcConfig;
import com.ixdaria.backup.OracleBackupTask;

import java.io.File;

public class UploadOracleDBData extends ObmCallInterface
{
	public static final void main(String args[])
	{
		try
		{
			if (args.length < 4)
			{
				System.err.println("Usage: java " + UploadOracleDBData.class.getSimpleName() + " [OBM_HOME] [BACKUP-SET-ID] [BACKUP_JOB] [BACKUP-TYPE] [SETTING_HOME]");
				System.exit( -1);
			}
			else
			{
				String obmHome = args[0];
				File obmHomeDir = new File(obmHome);
				if (!obmHomeDir.exists() || !obmHomeDir.isDirectory())
				{
					String msg = "[" + UploadOracleDBData.class.getSimpleName() + ".main] OBM_HOME '" + obmHomeDir.getAbsolutePath() + "' does not exist.";
					throw new Exception(msg);
				}

				String bsId = args[1];
				String bsJobId = args[2];
				String bsType = args[3];
				// With exactly four arguments settingsHome is null, the check below is skipped and
				// ObcConfig receives null.
				String settingsHome = args.length > 4 ? args[4] : null;
				File settingsHomeDir = (settingsHome != null) ? new File(settingsHome) : null;
				if (settingsHomeDir != null && (!settingsHomeDir.exists() || !settingsHomeDir.isDirectory()))
				{
					String msg = "[" + UploadOracleDBData.class.getSimpleName() + ".main] SETTING_HOME '" + settingsHomeDir.getAbsolutePath() + "' does not exist.";
					throw new Exception(msg);
				}

				ObcConfig obc = new ObcConfig(obmHome, settingsHome);
				// The notification is always an empty string from this entry point.
				uploadOracleDbBackupSet(obc, bsId, bsJobId, bsType, "");
				System.exit(0);
			}
		}
		catch (Throwable e)
		{
			printArguments("[" + UploadOracleDBData.class.getSimpleName() + ".main]", args);
			e.printStackTrace(System.err);
			System.exit( -1);
		}
	}

	private static final void uploadOracleDbBackupSet(ObcConfig obmConfig, String sBackupSetID, String sBackupSchID, String sBackupType, String sNotification)
	{
		try
		{
			retryGetProfile(obmConfig);

			BackupSet bs = null;

			// Try to get the backup set with specific backup set ID.
			bs = obmConfig.getSessionInfo().getBackupSet(sBackupSetID);

			// A disabled Oracle module raises a plain Exception with the resource message, even
			// when getBackupSet already found the set.
			if (obmConfig.getSessionInfo().isOracleEnabled() == false)
			{
				throw new Exception(ObcConfig.getRes().getMessage("BS_ORACLE_MODULE_NOT_ENABLED"));
			}

			// findBackupSet is the fallback when getBackupSet returned null; if it also returns
			// null, the exception names the ID.
			if (bs == null)
			{
				if ( (bs = obmConfig.getSessionInfo().findBackupSet(sBackupSetID)) == null)
				{
					String msg = "[" + UploadOracleDBData.class.getSimpleName() + ".uploadBackupSet] Cannot find Backup Set '" + sBackupSetID + "'";
					throw new Exception(msg);
				}
			}

			// Impersonate before continuing.
			impersonateBackupSet(bs);

			BackupSetEvent evt = new BackupSetEvent();
			new OracleBackupTask(obmConfig, bs.getSessionId(), sBackupSchID, sBackupType, evt, sNotification).run();
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException at the call and the cast is erased, so a checked
		// throwable is rethrown unchanged and undeclared.
		throw (T) thrown;
	}
}
