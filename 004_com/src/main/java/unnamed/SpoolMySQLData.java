/*
 * Command-line entry point that checks its directory arguments, loads the profile, finds a backup
 * set by ID or else by name, and runs a BackupJobRunner for it. main builds the ObcConfig and
 * calls spoolMySqlBackupSet, whose failures reach main's catch unchanged. The process ends with 0
 * on success and -1 otherwise.
 */
package unnamed;

import com.ixdaria.backup.BackupJobRunner;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.ObcConfig;

import java.io.File;

public class SpoolMySQLData extends ObmCallInterface
{	
	/**
	 * args[0] OBM_HOME
	 * args[1] Backup Set
	 * args[2] Backup Job
	 * args[3] Backup Type
	 * args[4] Setting Home
	 */
	public static final void main(String[] args)
	{
		try
		{
			// Four arguments are needed and SETTING_HOME is optional. A three-argument call prints
			// the usage text and exits with -1, which most shells show as 255.
			if (args.length < 4)
			{
				System.err.println(
					"Usage: java SpoolMySQLData " + 
					"[OBM_HOME] " + 
					"[BACKUP-SET-ID] " + 
					"[BACKUP_JOB] [BACKUP-TYPE] " + 
					"[SETTING_HOME]");
				System.exit(-1);
			}
			else
			{
				String sObmHome = args[0];

				File fileObmHome = new File(sObmHome);
				
				if (!fileObmHome.exists() || !fileObmHome.isDirectory())
				{
					throw new Exception("[SpoolMySQLData.main] OBM_HOME '" + fileObmHome.getAbsolutePath() + "' does not exist.");
				}
				else
				{					
					String sBackupSetId = args[1];
					String sBackupJob = args[2];
					String sBackupType = args[3];
					// A fifth argument, when given, must be an existing directory; without it the
					// settings home is null.
					String sSettingHome = (args.length > 4) ? args[4] : null;
					
					File fileSettingHome = sSettingHome != null ? new File(sSettingHome) : null;
					
					if (fileSettingHome != null && (!fileSettingHome.exists() || !fileSettingHome.isDirectory()))
					{
						throw new Exception("[SpoolMySQLData.main] SETTING_HOME '" + fileSettingHome.getAbsolutePath() + "' does not exist.");
					}
		
					spoolMySqlBackupSet(new ObcConfig(sObmHome, sSettingHome), sBackupSetId, sBackupJob, sBackupType);
					System.exit(0);
				}
			}
		}
		catch (Throwable t)
		{
			printArguments("[SpoolMySQLData.main]", args);
			t.printStackTrace(System.err);
			System.exit(-1);
		}	
	}

	/**
	 * @param sBackupSet The Backup Set ID or name
	 * @param sBackupJob The Backup Job Name
	 * @param sBackupType The Backup Type
	 */
	private static final void spoolMySqlBackupSet(ObcConfig obcConfig, String sBackupSet, String sBackupJob, String sBackupType)
	{
		try
		{
			retryGetProfile(obcConfig);
	
			// The lookup by ID runs before the lookup by name, so an ID match takes priority over
			// a set whose name is the same string.
			BackupSet bs = obcConfig.getSessionInfo().getBackupSetById(sBackupSet);

			if (bs != null)
			{
				impersonateBackupSet(bs);

				com.ixdaria.afc.event.BackupSetEvent escEvent = new com.ixdaria.afc.event.BackupSetEvent();
				BackupJobRunner dsCommand = new BackupJobRunner(obcConfig, bs.getSessionId(), sBackupJob, sBackupType, escEvent);
				dsCommand.run();
			}
			else
			{
				bs = obcConfig.getSessionInfo().getBackupSetByName(sBackupSet);

				if (bs != null)
				{
					impersonateBackupSet(bs);

					com.ixdaria.afc.event.BackupSetEvent escEvent = new com.ixdaria.afc.event.BackupSetEvent();
					BackupJobRunner dsCommand = new BackupJobRunner(obcConfig, bs.getSessionId(), sBackupJob, sBackupType, escEvent);
					dsCommand.run();
				}
				else
				{
					throw new Exception("[SpoolMySQLData.spoolBackupSet] Cannot find Backup Set '" + sBackupSet + "'");
				}
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		// The cast is erased, so t is rethrown as it is, and the inferred RuntimeException type
		// means no throws clause is needed.
		throw (T) t;
	}
}
