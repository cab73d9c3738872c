/*
 * Command-line entry point that checks its directory arguments, loads the profile, finds a backup
 * set by ID or else by name, and runs a SystemStateBackupTask for it. main builds the ObcConfig
 * and calls spoolSystemStateBackupSet, whose failures reach main's catch unchanged. The process
 * ends with 0 on success and -1 otherwise.
 */
package unnamed;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.ObcConfig;
import com.ixdaria.backup.SystemStateBackupTask;

import java.io.File;

public class SpoolSystemStateData extends ObmCallInterface
{
	/**
	 * args[0] OBM_HOME
	 * args[1] Backup Set
	 * args[2] Backup Job
	 * args[3] Backup Type
	 * args[4] Setting Home
	 */
	
	public static final void main(String[] arg)
	{
		try
		{
	       // Four arguments are required and SETTING_HOME is optional. A three-argument call
	       // prints the usage text and exits with -1, which most shells show as 255.
	       if (arg.length < 4)
	       {
	         System.err.println("Usage: java SpoolSystemStateData " +
	           "[OBM_HOME] [BACKUP-SET-ID] [BACKUP_JOB] [BACKUP-TYPE] " +
	           "[SETTING_HOME]");
	         System.exit(-1);
	       }
				 else
				 {
	         String obmHome = arg[0];
					 File homeObm = new File(obmHome);
					 
					 if (!homeObm.exists() || !homeObm.isDirectory())
					 {
					 	throw new Exception("[SpoolSystemStateData.main] OBM_HOME '" + homeObm.getAbsolutePath() + "' does not exist.");
					 }
					 
	         String backupSet = arg[1];
	         String backupJob = arg[2];
	         String backupType = arg[3];
					 // With exactly four arguments this is null, so the directory check is skipped
					 // and ObcConfig receives null.
					 String settingHome = (arg.length > 4) ? arg[4] : null;
					 
					 File homeSetting = settingHome != null ? new File(settingHome) : null;
					 
					 if (homeSetting != null && (!homeSetting.exists() || !homeSetting.isDirectory()))
					 {
					 	throw new Exception("[SpoolSystemStateData.main] SETTING_HOME '" + homeSetting.getAbsolutePath() + "' does not exist.");
					 }
					 
					 spoolSystemStateBackupSet(new ObcConfig(obmHome, settingHome), backupSet, backupJob);
					 System.exit(0);
				 }
			}
		catch (Throwable t)
		{
			// Only the stack trace is printed here; the arguments are not printed.
			t.printStackTrace(System.err);
			System.exit(-1);
		}
		
	}
	
  private static final void spoolSystemStateBackupSet(
    ObcConfig appCfg, String backupSetName, String backupJobName)
  {
    try {
      retryGetProfile(appCfg);
      // The backupSetName parameter is tried first as an ID and only then as a name, so an ID
      // match takes priority.
      BackupSet bs = appCfg.getSessionInfo().getBackupSetById(backupSetName);

      if (bs != null) {
        impersonateBackupSet(bs);
        BackupSetEvent escEvent = new BackupSetEvent();
        SystemStateBackupTask bset = new SystemStateBackupTask(appCfg,
            bs.getSessionId(), backupJobName, "", escEvent);
				bset.run();
      }
      else {
        bs = appCfg.getSessionInfo().getBackupSetByName(backupSetName);

        if (bs != null) {
          impersonateBackupSet(bs);
          BackupSetEvent escEvent = new BackupSetEvent();
          SystemStateBackupTask bset = new SystemStateBackupTask(appCfg,
              bs.getSessionId(), backupJobName, "", escEvent);
					bset.run();
        }
        else {
          throw new Exception("[SpoolSystemStateData.spoolBackupSet] Cannot find Backup Set \'"
            + backupSetName + "'");
        }
	    }
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Rethrows any throwable without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
  {
    // The erased cast rethrows t unchanged, and the inferred RuntimeException type lets checked
    // exceptions pass without a throws clause.
    throw (T) t;
  }

}
