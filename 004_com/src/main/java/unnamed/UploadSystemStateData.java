/*
 * Runs one system state upload for a backup set from the command line. main checks the arguments
 * and the OBM_HOME and optional SETTING_HOME directories, builds an ObcConfig and calls
 * uploadSystemStateBackupSet. That method resolves the set, impersonates it and runs a
 * SystemStateUploadCommand. No module-enabled check is made, and on failure only the stack trace
 * is printed before exit -1.
 */
package unnamed;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.ObcConfig;
import com.ixdaria.backup.SystemStateUploadCommand;

import java.io.File;

public class UploadSystemStateData extends ObmCallInterface
{
	public static final void main(String[] args)
	{
		try
		{
			if (args.length < 4)
			{
				System.err.println("Usage: java " + UploadSystemStateData.class.getSimpleName() + " [OBM_HOME] [BACKUP-SET-ID] [BACKUP_JOB] [BACKUP-TYPE] [SETTING_HOME]");
				System.exit( -1);
			}
			else
			{
				String obmHome = args[0];
				File obmHomeDir = new File(obmHome);
				if (!obmHomeDir.exists() || !obmHomeDir.isDirectory())
				{
					String msg = "[" + UploadSystemStateData.class.getSimpleName() + ".main] OBM_HOME '" + obmHomeDir.getAbsolutePath() + "' does not exist.";
					throw new Exception(msg);
				}

				String bsId = args[1];
				String bsJobId = args[2];
				String bsType = args[3];
				// With four arguments settingsHome is null, so the directory check is skipped and
				// ObcConfig receives null.
				String settingsHome = args.length > 4 ? args[4] : null;
				File settingsHomeDir = (settingsHome != null) ? new File(settingsHome) : null;
				if (settingsHomeDir != null && (!settingsHomeDir.exists() || !settingsHomeDir.isDirectory()))
				{
					String msg = "[" + UploadSystemStateData.class.getSimpleName() + ".main] SETTING_HOME '" + settingsHomeDir.getAbsolutePath() + "' does not exist.";
					throw new Exception(msg);
				}

				ObcConfig obc = new ObcConfig(obmHome, settingsHome);
				uploadSystemStateBackupSet(obc, bsId, bsJobId, bsType, "");
				System.exit(0);
			}
		}
		catch (Throwable e)
		{
			// The arguments are not echoed here; only the stack trace goes to stderr.
			e.printStackTrace(System.err);
			System.exit( -1);
		}
	}

	private static final void uploadSystemStateBackupSet(ObcConfig obmConfig, String sBackupSetID, String sBackupSchID, String sBackupType, String sNotification)
	{
		try
		{
			retryGetProfile(obmConfig);
			// getBackupSet is tried first and findBackupSet only when it returns null; whichever
			// finds the set runs the same impersonate-then-upload steps.
			BackupSet bs = null;
			// Try to get the backup set with specific backup set ID.
			if ( (bs = obmConfig.getSessionInfo().getBackupSet(sBackupSetID)) != null)
			{
				// Impersonate before continuing.
				impersonateBackupSet(bs);
				// Lets run the backup now.
				BackupSetEvent evt = new BackupSetEvent();
				SystemStateUploadCommand backupJob = new SystemStateUploadCommand(obmConfig, bs.getSessionId(), sBackupSchID, "", evt, sNotification);
				backupJob.run();
			}
			else if ( (bs = obmConfig.getSessionInfo().findBackupSet(sBackupSetID)) != null)
			{
				// Impersonate before continuing.
				impersonateBackupSet(bs);
				// Lets run the backup now.
				BackupSetEvent evt = new BackupSetEvent();
				SystemStateUploadCommand backupJob = new SystemStateUploadCommand(obmConfig, bs.getSessionId(), sBackupSchID, "", evt, sNotification);
				backupJob.run();
			}
			else
			{
				// Reached only when both lookups return null.
				String msg = "[" + UploadSystemStateData.class.getSimpleName() + ".uploadBackupSet] Cannot find Backup Set '" + sBackupSetID + "'";
				throw new Exception(msg);
			}
		}
		catch (Throwable t)
		{
			// Checked throwables pass up unchanged to main's catch, which prints them and exits
			// with -1.
			throw rethrow(t);
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast is erased and never checked, and T is inferred as RuntimeException at the call
		// site, so no throws clause is needed.
		throw (T) thrown;
	}
}
