/*
 * Runs a SystemStateSecondaryTask upload for one backup set from the command line. It checks the
 * arguments and directories and builds a JobContext from the application home and the optional
 * setting home. It then loads the profile, finds the set by ID and then by name, and runs the task
 * with a BackupSetEvent initialized from that set. The process exits with 0 after the task returns
 * and with -1 on failure.
 */
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.backup.SystemStateSecondaryTask;
import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.core.bset.file.BackupSetEventInitializer;

import java.io.File;

public class UploadSystemStateData extends UploadBase
{
  public static void main(String[] args)
  {
    try
    {
      // Four arguments are still required even though args[3], the backup type, is never read.
      // args[4] is the optional setting home.
      if (args.length < 4)
      {
        System.err.println("Usage: java UploadSystemStateData [OBM_HOME] [BACKUP-SET-ID] [BACKUP_JOB] [BACKUP-TYPE] [SETTING_HOME]");
        System.exit(-1);
        return;
      }

      String strAppHome = args[0];
      File fAppHome = new File(strAppHome);
      if (!fAppHome.exists() || !fAppHome.isDirectory())
      {
        throw new Exception("[UploadSystemStateData.main] OBM_HOME '" + fAppHome.getAbsolutePath() + "' does not exist.");
      }

      String strBackupSetID = args[1];
      String strBackupJob = args[2];
      String strSettingHome = null;
      if (args.length > 4)
      {
        strSettingHome = args[4];
        File fSettingHome = new File(strSettingHome);
        if (!fSettingHome.exists() || !fSettingHome.isDirectory())
        {
          throw new Exception("[UploadSystemStateData.main] SETTING_HOME '" + fSettingHome.getAbsolutePath() + "' does not exist.");
        }
      }

      // uploadBackupSet takes no backup type. The task below gets an empty string for it, and the
      // device ID is also empty.
      uploadBackupSet(new JobContext(strAppHome, strSettingHome), strBackupSetID, strBackupJob, "");
      System.exit(0);
    }
    catch (Throwable t)
    {
      // Unlike the other upload programs in this document, this one does not echo the arguments
      // before the stack trace.
      t.printStackTrace(System.err);
      System.exit(-1);
    }
  }

  private static void uploadBackupSet(JobContext pc, String backupSetNameOrID, String strSubJobName, String strDeviceID) throws Exception
  {
    loadProfile(pc);
    // The ID is tried first and then the name, with no trimming.
    BackupSetInfo bset = pc.getAccountInfo().getBackupSetById(backupSetNameOrID);
    if (bset == null)
    {
      bset = pc.getAccountInfo().getBackupSetByName(backupSetNameOrID);
    }
    if (bset == null)
    {
      throw new Exception("[UploadSystemStateData.uploadBackupSet] Cannot find Backup Set '" + backupSetNameOrID + "'");
    }

    BackupSetEvent evt = new BackupSetEvent();
    BackupSetEventInitializer.initEvent(bset, evt);

    SystemStateSecondaryTask task = new SystemStateSecondaryTask(pc, bset, strSubJobName, "", evt, strDeviceID);
    task.run();
  }
}
