/*
 * Runs one Windows system image backup for a named backup set. The constructor looks the set up
 * from the owner's session info and turns the date string into a backup time. It builds the spool
 * info whose root path becomes the working directory. run calls runBackup, which enables the
 * backup privilege, lowers the thread's priority and calls executeBackup. executeBackup logs the
 * working directory and hands off to runMsWinSystemBackup. The static markBackupFailed reports a
 * failed image and leaves a status file for that date.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.BackupLogger;
import com.ixdaria.obc.SystemEnvironment;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class BackupImageTask extends BackupTask
{
	/**
	 * Evaluated once when the class loads: true if the system property equals "true" ignoring
	 * case, or if the environment reports a scheduler process.
	 */
	public static final boolean schedulerEnabled = ("true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler")) || SystemEnvironment.isSchedulerProcess());
	private ObcRes resources = ObcConfig.getRes();
	private boolean done = false;
	private boolean aborted = false;
	private PauseGate buffer = new PauseGate();
	private BackupCommand command = new BackupCommand();
	private BackupSet backupSet;
	private BackupSetEvent event;
	private String dateString;
	private long backupTime;
	private File workingDir;
	private ObcConfig owner;
	private File spoolDir;
	private WindowsSystemBackup spoolInfo = null;
	private boolean fullBackup = false;
	private BackupLogger retryPolicy = null;
	protected static WindowsUtil windowsUtil = null;
	/**
	 * windowsUtil is created only on Windows and stays null on other platforms.
	 */
	static
	{
		if (PlatformFlags.isWindows)
		{
			windowsUtil = new WindowsUtil();
		}
	}
	protected String spoolName = null;

    /**
     * Logs the failure to both the general and local error channels, then writes the status
     * "SpoolFailed" to a file named SpoolFailed in the date's folder under the set's IPC
     * directory.
     */
    public static final void markBackupFailed(BackupSet backupSet, ObcRes resources, BackupSetEvent event, String dateString)
    {
        String message = resources.getMessage("BS_MSWIN_SYSTEM_GENERATE_BACKUPIMAGE_FAILED");
        event.fireLogErrorEvent(message);
        event.fireLogLocalErrorEvent(message);

        File bsDir = new File(backupSet.getIpcDirectory(), dateString);
        FileStatusChannel tester = new FileStatusChannel(new File(bsDir, "SpoolFailed"));
        try
        {

            tester.setStatus("SpoolFailed");

        }
        catch (IOException e)
        {
            // A failed status write is reported with the IO message and not rethrown, so callers
            // continue normally.
            String exMessage = resources.formatMessage("BS_MSWIN_SYSTEM_GENERATE_BACKUPIMAGE_FAILED", e.getMessage());

            event.fireLogErrorEvent(exMessage);
            event.fireLogLocalErrorEvent(exMessage);
        }
    }

    public BackupImageTask(ObcConfig owner, String backupSetName, String dateString, String spoolName, BackupSetEvent event) throws Win2008OnlyException
    {
        super(event);

        this.owner = owner;
        backupSet = owner.getSessionInfo().getBackupSet(backupSetName);
        this.event = event;
        this.dateString = dateString;
        this.spoolName = spoolName;
        // A string that does not parse as yyyy-MM-dd-HH-mm-ss gives null, and the current time is
        // used as the backup time instead.
        Date date = DateUtil.parseDate(dateString, "yyyy-MM-dd-HH-mm-ss");
        this.backupTime = (date == null ? System.currentTimeMillis() : date.getTime());
        spoolInfo = new WindowsSystemBackup(backupSet.getBackupDestination(), backupTime, backupSet);
        this.workingDir = new File(spoolInfo.getRootPath());

        spoolDir = getIpcBackupSetDir(owner, backupSet, dateString);
        fullBackup = backupSet.getBackupSetting().isFullBackup();
    }

	
	/**
	 * Any exception from runBackup is logged to the local and general error channels and
	 * swallowed, so the thread ends normally.
	 */
	public final void run()
	{
		{
			try
			{
				runBackup();
			}
			catch (Exception e)
			{
				event.fireLogLocalErrorEvent(e.getMessage());
				event.fireLogErrorEvent(e.getMessage());
			}			
		}
	}

	private final void runBackup()
	{
		aborted = false;
		enableBackupPrivilege2(backupSet);
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		executeBackup(spoolName);
		// done becomes true only when executeBackup returns without throwing.
		done = true;
	}
	
	
	private final void executeBackup(String spoolName)
	{
		if (aborted) { return; }
		
		String message = resources.getMessage("BS_USING_WORKING_DIR");
		event.fireLogInfoEvent(resources.formatMessage("BS_GENERAL_MSG", message, workingDir.getAbsolutePath()));

		// The same working-directory message goes to the info, backup, server and local logs; the
		// backup log entry carries it with level -1.
		LogEvent le = new LogEvent();
		le.message = message;
		le.detail = workingDir.getAbsolutePath();
		le.level = -1;
		event.fireLogBackupEvent(le);

		event.fireLogServerInfoEvent(resources.formatMessage("BS_GENERAL_MSG", message, workingDir.getAbsolutePath()));
		event.fireLogLocalInfoEvent(resources.formatMessage("BS_GENERAL_MSG", message, workingDir.getAbsolutePath()));
		// file system redirection is turned off on 64-bit Windows while the backup runs
		boolean isWin64 = windowsUtil.is64bitWindows();
		// isR records whether redirection was actually switched off, so the finally block turns it
		// back on only in that case.
		boolean isR = false;
		if (isWin64) {
			isR = windowsUtil.win64FsRedirection(false);
		}
		try
		{
			if (spoolInfo != null)
			{
				// Passes the spool info's image path and separator-free root path along with the
				// set, owner, spool name and date.
				runMsWinSystemBackup(backupSet, spoolInfo.getImageBackupPath(), spoolInfo.getPathWithoutSeparator(), owner, spoolName, dateString, resources, event);
			}
		}
		finally
		{
			if (isWin64 && isR) {
				windowsUtil.win64FsRedirection(true);
			}
		}
	}
}
