/*
 * Command-line entry point that checks its directory arguments, loads the profile, finds a backup
 * set by ID or else by name, and runs a BackupSetJob for it. spoolOracleDbBackupSet declares its
 * checked exceptions instead of rethrowing them through a helper. Any of these exceptions reaches
 * main's catch, which ends the process with -1; success ends it with 0.
 */
package unnamed;

import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.BackupSetJob;
import com.ixdaria.backup.GeneralBackupException;
import com.ixdaria.backup.LoginException;
import com.ixdaria.backup.ObcConfig;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

public class SpoolOracleDBData extends ObmCallInterface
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
			// Four arguments are required and SETTING_HOME is optional. Three arguments print the
			// usage text and exit with -1, which most shells show as 255.
			if (args.length < 4)
			{
				System.err.println(
					"Usage: java SpoolOracleDBData " + 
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
					throw new Exception("[SpoolOracleDBData.main] OBM_HOME '" + fileObmHome.getAbsolutePath() + "' does not exist.");
				}
				else
				{					
					String sBackupSetId = args[1];
					String sBackupJob = args[2];
					String sBackupType = args[3];
					// With exactly four arguments this is null, ObcConfig gets null, and the
					// directory check below is skipped.
					String sSettingHome = (args.length > 4) ? args[4] : null;
					
					File fileSettingHome = sSettingHome != null ? new File(sSettingHome) : null;
					
					if (fileSettingHome != null && (!fileSettingHome.exists() || !fileSettingHome.isDirectory()))
					{
						throw new Exception("[SpoolOracleDBData.main] SETTING_HOME '" + fileSettingHome.getAbsolutePath() + "' does not exist.");
					}
		
					spoolOracleDbBackupSet(new ObcConfig(sObmHome, sSettingHome), sBackupSetId, sBackupJob, sBackupType);
					System.exit(0);
				}
			}
		}
		catch (Throwable t)
		{
			// Each failure ends here, including the declared exceptions of spoolOracleDbBackupSet;
			// the arguments go to the inherited printArguments before the stack trace.
			printArguments("[SpoolOracleDBData.main]", args);
			t.printStackTrace(System.err);
			System.exit(-1);
		}	
	}

	/**
	 * @param sBackupSet The Backup Set ID or name
	 * @param sBackupJob The Backup Job Name
	 * @param sBackupType The Backup Type
	 */
	private static final void spoolOracleDbBackupSet(ObcConfig obcConfig, String sBackupSet, String sBackupJob, String sBackupType)
	throws GeneralBackupException, LoginException, IOException, SQLException
	{
		// retryGetProfile runs before any lookup reads the session info, and any exception it
		// throws propagates to main.
		retryGetProfile(obcConfig);

		// The ID lookup is tried first, so an ID match wins over a set whose name is the same
		// string.
		BackupSet bs = obcConfig.getSessionInfo().getBackupSetById(sBackupSet);

		if (bs != null)
		{
			impersonateBackupSet(bs);

			com.ixdaria.afc.event.BackupSetEvent escEvent = new com.ixdaria.afc.event.BackupSetEvent();
			BackupSetJob dsCommand = new BackupSetJob(obcConfig, bs.getSessionId(), sBackupJob, sBackupType, escEvent);
			dsCommand.run();
		}
		else
		{
			bs = obcConfig.getSessionInfo().getBackupSetByName(sBackupSet);

			if (bs != null)
			{
				impersonateBackupSet(bs);

				com.ixdaria.afc.event.BackupSetEvent escEvent = new com.ixdaria.afc.event.BackupSetEvent();
				BackupSetJob dsCommand = new BackupSetJob(obcConfig, bs.getSessionId(), sBackupJob, sBackupType, escEvent);
				dsCommand.run();
			}
			else
			{
				// An unknown set is printed and thrown, so main exits with code -1.
				System.err.println("[SpoolOracleDBData.spoolBackupSet] Cannot find Backup Set '" + sBackupSet + "'");
				throw new IOException("[SpoolOracleDBData.spoolBackupSet] Cannot find Backup Set '" + sBackupSet + "'");
			}
		}
	}
}
