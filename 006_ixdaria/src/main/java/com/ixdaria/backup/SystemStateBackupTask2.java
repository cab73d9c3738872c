/*
 * Spools the Windows system state to a SystemState.bkf file under the working directory. The
 * constructor leaves the checker null and disables the task when system state is unsupported,
 * disabled or blocked. runBackup logs the working directory to every log channel and turns off
 * 64-bit file-system redirection. It then builds the target path from the upper-cased host name
 * and runs the ntbackup step when the checker exists, and finally restores redirection. startJob
 * sends the start request and fires an interrupted-by-system event unless the reply's first line
 * is the exact OK reply.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.SystemStateExpt;
import com.ixdaria.obc.core.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class SystemStateBackupTask2 extends BackupJob
{
	/**
	 * A null value marks system-state spooling as off; runBackup tests it before spooling.
	 */
	private SystemStateChecker systemStateWriter = null;

	public SystemStateBackupTask2(AppContext context, String sType, String startTime, String sSpoolName, BackupSetEvent event) throws SystemStateExpt.SystemStateNotAvailable
	{
		super(context, sType, startTime, sSpoolName, event);
		// Any one of the three flags is enough to disable the task, and the checker is then never
		// created.
		if(AppConfig.SYSTEM_STATE_UNSUPPORTED || AppConfig.SYSTEM_STATE_DISABLED || AppConfig.SYSTEM_STATE_BLOCKED)
		{
		  enabled = false;
		}
		else
		{
      systemStateWriter = new SystemStateChecker(context, workingDir.getAbsolutePath(), jobStartTime);
		}
	}

	protected void runBackup()
	{
		if(failed)
		{
			return;
		}

		String strWDir = resource.getMessage("BS_USING_WORKING_DIR");
		event.fireLogInfoEvent(resource.getMessage("BS_GENERAL_MSG", strWDir, workingDir.getAbsolutePath()));
		com.ixdaria.afc.event.BackupLogEntry bee = new com.ixdaria.afc.event.BackupLogEntry();
		bee.title = strWDir;
		bee.detail = workingDir.getAbsolutePath();
		bee.index = -1;
		event.fireLogBackupEvent(bee);

		event.fireLogServerInfoEvent(resource.getMessage("BS_GENERAL_MSG", strWDir, workingDir.getAbsolutePath()));
		event.fireLogLocalInfoEvent(resource.getMessage("BS_GENERAL_MSG", strWDir, workingDir.getAbsolutePath()));

		boolean fsRedirectionValue = false;
		// Redirection is only changed on 64-bit Windows; the returned value decides whether it is
		// switched back later.
		boolean blIs64bit = windowsUtil.is64bitWindows();
		if (blIs64bit)
		{
			fsRedirectionValue = windowsUtil.win64FsRedirection(false);
		}

		String BFSName = "SystemState.bkf";
		String computerName = "localhost";
		try
		{
			// When the local name cannot be resolved, "localhost" stays in place. A host named
			// pc01 gives <workingDir>/PC01/SystemState.bkf.
			computerName = InetAddress.getLocalHost().getHostName().toUpperCase();
		} catch (UnknownHostException e) {}
		String spooledFile = new StringBuffer().append(workingDir.getAbsolutePath()).append(File.separator).append(computerName).append(File.separator).append(BFSName).toString();
		if (systemStateWriter != null) // null means that the system state spooling is not enabled.
		{
      // The seed suffix is applied only to the file passed as the third argument; the unsuffixed
      // spooled path is passed as well.
      File f = new File(systemStateWriter.appendSeedSuffix(spooledFile));
      runNtbackupSystemState(backupSet, spooledFile, f.getAbsolutePath(), context);
		}

		// Redirection is re-enabled only when the earlier call returned true on a 64-bit system.
		if (blIs64bit && fsRedirectionValue)
			windowsUtil.win64FsRedirection(true);

	}

  protected boolean noFilesSelected()
  {
    // When the backup set does not include everything, the base class sees no files selected.
    return !backupSet.isIncludeAll();
  }

  protected void startJob()
  {
    if (failed)
      return;

    try
    {
      BackupSetConnection connection = context.getConnection();
      String vendor = connection.getVendor();
      String url = connection.getUrl();

      SystemStateStartJobCmd job = new SystemStateStartJobCmd(vendor, url, backupSet.getSessionId(), jobId, getBackupType(), lock.getId(), context);

      InputStream in = job.send();
      // The reader is closed in the finally block before the reply is checked, so the stream is
      // released even when readLine throws.
      BufferedReader buf = new BufferedReader(new InputStreamReader(in));

      String result;
      try
      {
        result = buf.readLine();
      }
      finally
      {
        buf.close();
      }

      // A null first line (an empty reply) also fails this check.
      if (!"<Reply><OK/></Reply>".equals(result))
      {
        throw new Exception(result);
      }
    }
    catch (Exception e)
    {
      String returnMsg = resource.getMessage("BS_LOG_START_ERROR", e.getMessage());
      event.fireInterruptedBySystemEvent(returnMsg);
    }
  }


}
