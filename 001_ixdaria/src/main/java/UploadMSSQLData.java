/*
 * Runs the SQL Server secondary upload task for one backup set from the command line. It validates
 * the arguments and directories and builds a JobContext from the application home and the optional
 * setting home. It then loads the profile, looks the set up by ID and then by name, and runs a
 * SQLServerSecondaryTask with a BackupSetEvent initialized from that set. The exit status is 0
 * once the task returns and -1 on any failure.
 */
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.backup.SQLServerSecondaryTask;
import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.core.bset.file.BackupSetEventInitializer;

import java.io.File;

public class UploadMSSQLData extends UploadBase
{
  public static void main(String[] args)
  {
    try
    {
      // At least four arguments are needed. SETTING_HOME in the fifth place is optional, and
      // anything after it is ignored.
      if (args.length < 4)
      {
        System.err.println("Usage: java UploadMSSQLData [OBM_HOME] [BACKUP-SET-ID] [BACKUP_JOB] [BACKUP-TYPE] [SETTING_HOME]");
        System.exit(-1);
        return;
      }

      String strAppHome = args[0];
      File fAppHome = new File(strAppHome);
      if (!fAppHome.exists() || !fAppHome.isDirectory())
      {
        throw new Exception("[UploadMSSQLData.main] OBM_HOME '" + fAppHome.getAbsolutePath() + "' does not exist.");
      }

      String strBackupSetID = args[1];
      String strBackupJob = args[2];
      String strBackupType = args[3];
      String strSettingHome = null;
      if (args.length > 4)
      {
        strSettingHome = args[4];
        File fSettingHome = new File(strSettingHome);
        if (!fSettingHome.exists() || !fSettingHome.isDirectory())
        {
          throw new Exception("[UploadMSSQLData.main] SETTING_HOME '" + fSettingHome.getAbsolutePath() + "' does not exist.");
        }
      }

      // The device ID handed to the task is always the empty string.
      uploadBackupSet(new JobContext(strAppHome, strSettingHome), strBackupSetID, strBackupJob, strBackupType, "");
      System.exit(0);
    }
    catch (Throwable t)
    {
      // Any Throwable, including errors raised by the task, prints the arguments and the stack
      // trace before the process exits with -1.
      printArguments("[UploadMSSQLData.main]", args);
      t.printStackTrace(System.err);
      System.exit(-1);
    }
  }

  private static void uploadBackupSet(JobContext pc, String backupSetNameOrID, String strSubJobName, String strBackupType, String strDeviceID) throws Exception
  {
    loadProfile(pc);
    // Unlike findBackupSet, this looks up the ID first and then the name, and it does not trim the
    // argument.
    BackupSetInfo bset = pc.getAccountInfo().getBackupSetById(backupSetNameOrID);
    if (bset == null)
    {
      bset = pc.getAccountInfo().getBackupSetByName(backupSetNameOrID);
    }
    if (bset == null)
    {
      throw new Exception("[UploadMSSQLData.uploadBackupSet] Cannot find Backup Set '" + backupSetNameOrID + "'");
    }

    BackupSetEvent evt = new BackupSetEvent();
    BackupSetEventInitializer.initEvent(bset, evt);

    SQLServerSecondaryTask task = new SQLServerSecondaryTask(pc, bset, strSubJobName, strBackupType, evt, strDeviceID);
    task.run();
  }
}
