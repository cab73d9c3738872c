/*
 * Runs a Microsoft Windows System Backup or a System State backup for one backup set, chosen by
 * the set's backup type, into the destination path of a DestinationDirs. run registers the task's
 * listener for the whole job, logs any exception and always removes the listener again. runJob
 * clears the cancel flag, calls enableBackupPrivilege2, drops the thread to minimum priority and
 * calls executeJob. executeJob can connect a UNC working directory, logs that directory to every
 * channel and runs the backup with 64-bit file system redirection turned off. It then either logs
 * the end message or marks the spool as failed.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.util.EventListener;

public class BackupJobRunnable extends BackupTask
{
	private EventListener listener = new StateChangeListener(this);
	/**
	 * True when the system property read here equals "true" in any letter case, or when
	 * LicenseFlags reports a system account.
	 */
	public static final boolean schedulerEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler")) || LicenseFlags.isSystemAccount();
	private BackupSet backupSet;
	private String subDir;
	private boolean cancelled = false;
	private File workingDir;
    private DestinationDirs backupJob = null;
    protected String targetPath = null;
	
	/**
	 * Logs the failure to the remote and local error channels, then writes a SpoolFailed marker
	 * file in the backup set's data directory under backupSetSubDir. If that write fails, a second
	 * message carrying the IO error is logged and nothing is thrown.
	 */
	public static final void markSpoolFailed(BackupSet backupSet, ObcRes messages, BackupSetEvent event, String backupSetSubDir)
    {
    	String message;
    	File f;
    	IpcMarkerFile marker;
    	
        message = messages.getMessage("BS_MSWIN_SYSTEM_GENERATE_BACKUPIMAGE_FAILED");
    	event.fireLogErrorEvent(message);
    	event.fireLogLocalErrorEvent(message);

		f = new File(backupSet.getDataDir(), backupSetSubDir);
		marker = new IpcMarkerFile(new File(f, "SpoolFailed"));
		try
		{
			marker.write("SpoolFailed");
		}
		catch (IOException ex)
		{
			message = messages.getMessage("BS_MSWIN_SYSTEM_GENERATE_BACKUPIMAGE_FAILED", ex.getMessage());
    		event.fireLogErrorEvent(message);
    		event.fireLogLocalErrorEvent(message);
		}
    }
	
	public BackupJobRunnable(DestinationDirs backupJob, BackupContext context, String backupSetID, String subDir, String targetPath, BackupSetEvent event)
	{
		super(context, event);
		backupSet = context.getUserProfile().getBackupSet(backupSetID);
		this.subDir = subDir;
        this.targetPath = targetPath;
        this.backupJob = backupJob;
		// backupJob is dereferenced here, so it must not be null.
		workingDir = new File(backupJob.getDestinationPath());
	}
	
    public final void run()
    {
		event.addListener(listener);
		
		try
		{
			runJob();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			event.fireLogLocalErrorEvent(e.getMessage());
			event.fireLogErrorEvent(e.getMessage());
		}
		finally
		{
			event.removeListener(listener);
		}
    }
    
	private final void runJob()
	{
		cancelled = false;
		
		enableBackupPrivilege2(backupSet);

		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		
		executeJob(targetPath);
	}
	
	private final void executeJob(String spoolPath)
	{
		BackupLogEvent logEvent;
		String startedLabel;
		boolean is64bit;
		boolean is64bitDisabled = false;
		int result;

		if (cancelled) return;
		
		// connect a UNC working directory with the backup set's network credentials
		if (workingDir.getAbsolutePath().startsWith("\\\\") && windowsUtil != null)
		{
			String bsEnv = backupSet.getNetworkUser();
			if (bsEnv != null && !"".equals(bsEnv))
			{
				try
				{
					String env = bsEnv;
					
					if (!"".equals(backupSet.getNetworkDomain()) && backupSet.getNetworkDomain() != null)
					{
						// For example, domain CORP and user bob give CORP\bob when the separator
						// is a backslash.
						env = backupSet.getNetworkDomain() + File.separator + backupSet.getNetworkUser();
					}
					
					String password = backupSet.getNetworkPassword();
					
					event.fireLogInfoEvent("Connect " + workingDir.getAbsolutePath() + " using " + env);
					
					windowsUtil.netUse(env, password, workingDir.getAbsolutePath());
				}
				catch (IOException e)
				{
					// A failed connection is only printed, and the job goes on.
					System.out.println("[BackupSetCmd.executeJob][NetUse] \"" + workingDir.getAbsolutePath() + "\" " + e.getMessage());
				}
			}
		}
		
		startedLabel = messages.getMessage("BS_USING_WORKING_DIR");
		event.fireLogInfoEvent(messages.getMessage("BS_GENERAL_MSG", startedLabel, workingDir.getAbsolutePath()));

		logEvent = new BackupLogEvent();
		logEvent.message = startedLabel;
		logEvent.detail = workingDir.getAbsolutePath();
		logEvent.size = -1;
		event.fireLogBackupEvent(logEvent);
		event.fireLogServerInfoEvent(messages.getMessage("BS_GENERAL_MSG", startedLabel, workingDir.getAbsolutePath()));
		event.fireLogLocalInfoEvent(messages.getMessage("BS_GENERAL_MSG", startedLabel, workingDir.getAbsolutePath()));
		
		is64bit = windowsUtil.is64bitWindows();
		if (is64bit)
		{
			// Remembers whether redirection was actually turned off, so the finally block turns it
			// back on only in that case.
			is64bitDisabled = windowsUtil.win64FsRedirection(false);
		}

		// Stays 0 when backupJob is null or the backup type matches neither branch, and that leads
		// to the success messages below.
		result = 0;
		
		try
		{
		if (backupJob != null)
		{
			if ("Microsoft Windows System Backup".equals(backupSet.getBackupType()))
			{
				result = runMsWinSystemBackup(backupSet, backupJob.getImageBackupDir(), backupJob.getDestinationDir(), context, spoolPath, subDir, messages, event);
			}
			else if ("System State".equals(backupSet.getBackupType()))
			{
				result = runWbadminSystemState(backupSet, backupJob.getImageBackupDir(), backupJob.getDestinationDir(), context, spoolPath, subDir, messages, event);
			}
		}
		
		}
		finally
		{
		if (is64bit && is64bitDisabled)
		{
			windowsUtil.win64FsRedirection(true);
		}
		}
		
		if (result == 0)
		{
			String endMessage;

			endMessage = messages.getMessage("BS_SYS_STATE_BACKUP_END");
			event.fireLogInfoEvent(endMessage);
			logEvent.message = endMessage;
			logEvent.detail = "";
			logEvent.size = -1;
			event.fireLogBackupEvent(logEvent);
			event.fireLogServerInfoEvent(endMessage);
			event.fireLogLocalInfoEvent(endMessage);
		}
		else
		{	
			// A -3 result after cancellation ends quietly; any other non-zero result writes the
			// SpoolFailed marker.
			if (result == -3 && cancelled) return;
			markSpoolFailed(backupSet, messages, event, subDir);
		}
	}

 	/**
 	 * Lets other classes set the private flag; executeJob checks it before starting and again
 	 * after a -3 result.
 	 */
 	static final boolean setCancelled(BackupJobRunnable backupJobRunnable, boolean b)
 	{
        backupJobRunnable.cancelled = b;
        return b;
    }
}
