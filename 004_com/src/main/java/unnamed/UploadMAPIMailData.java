/*
 * Runs one MAPI mail upload for a backup set from the command line. main needs three arguments,
 * takes SETTING_HOME from the fourth and a debug flag from the fifth, checks the directories and
 * builds an ObcConfig for uploadMapiMailBackupSet. That method resolves the set, impersonates it
 * and runs a MapiUploadCommand, returning as soon as one lookup succeeds.
 */
package unnamed;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.MapiUploadCommand;
import com.ixdaria.backup.ObcConfig;

import java.io.File;

public class UploadMAPIMailData extends ObmCallInterface
{
	public static final void main(String args[])
	{
		try
		{
			if (args.length < 3)
			{
				System.err.println("Usage: java " + UploadMAPIMailData.class.getSimpleName() + " [OBM_HOME] [BACKUP-SET-ID] [BACKUP_JOB] [SETTING_HOME] [DEBUG]");
				System.exit( -1);
			}
			else
			{
				String obmHome = args[0];
				File obmHomeDir = new File(obmHome);
				if (!obmHomeDir.exists() || !obmHomeDir.isDirectory())
				{
					String msg = "[" + UploadMAPIMailData.class.getSimpleName() + ".main] OBM_HOME '" + obmHomeDir.getAbsolutePath() + "' does not exist.";
					throw new Exception(msg);
				}

				String bsId = args[1];
				String bsJobId = args[2];
				// With exactly three arguments settingsHome is null and the directory check below
				// is skipped.
				String settingsHome = args.length > 3 ? args[3] : null;
				File settingsHomeDir = settingsHome != null ? new File(settingsHome) : null;
				if (settingsHomeDir != null && (!settingsHomeDir.exists() || !settingsHomeDir.isDirectory()))
				{
					String msg = "[UploadMSExchangeMailData.main] SETTING_HOME '" + settingsHomeDir.getAbsolutePath() + "' does not exist.";
					throw new Exception(msg);
				}

				// Debug is on only when a fifth argument equals "Y" exactly; "y" or no fifth
				// argument leaves it false.
				boolean isDebug = args.length > 4 ? "Y".equals(args[4]) : false;

				ObcConfig obc = new ObcConfig(obmHome, settingsHome);
				uploadMapiMailBackupSet(obc, bsId, bsJobId, isDebug);
				System.exit(0);
			}
		}
		catch (Throwable e)
		{
			printArguments("[" + UploadMAPIMailData.class.getSimpleName() + ".main]", args);
			e.printStackTrace(System.err);
			System.exit( -1);
		}
	}

	private static final void uploadMapiMailBackupSet(ObcConfig obmConfig, String sBackupSetID, String sBackupSchID, boolean isDebug)
	{
		try
		{
			retryGetProfile(obmConfig);

			BackupSet bs = null;

			// Try to get the backup set with specific backup set ID.
			if ( (bs = obmConfig.getSessionInfo().getBackupSet(sBackupSetID)) != null)
			{
				// Impersonate before continuing.
				impersonateBackupSet(bs);

				// Lets run the backup now.
				BackupSetEvent evt = new BackupSetEvent();

				new MapiUploadCommand(obmConfig, bs.getSessionId(), sBackupSchID, evt, isDebug).run();
				return;
			}

			// Reached only when getBackupSet returned null; no module-enabled check is made on
			// either path.
			if ( (bs = obmConfig.getSessionInfo().findBackupSet(sBackupSetID)) != null)
			{
				// Impersonate before continuing.
				impersonateBackupSet(bs);

				// Lets run the backup now.
				BackupSetEvent evt = new BackupSetEvent();

				new MapiUploadCommand(obmConfig, bs.getSessionId(), sBackupSchID, evt, isDebug).run();
				return;
			}

			String msg = "[UploadMSExchangeMailData.uploadBackupSet] Cannot find Backup Set '" + sBackupSetID + "'";
			throw new Exception(msg);
		}
		catch (Exception ex)
		{
			// Only Exceptions are caught here; they exit with -1 directly, so main's argument dump
			// is skipped for them, while other throwables still reach main.
			ex.printStackTrace(System.err);
			System.exit( -1);
		}
	}
}
