/*
 * Runs a "Microsoft Windows System Backup" or "System State" backup into the source's working
 * directory for one spool. run keeps ReloadListener registered on the event object only while
 * doBackup executes. doBackup clears the cancel flag, prepares the set and lowers the thread's
 * priority. It then connects a UNC working dir when credentials exist, logs the directory, and
 * calls the external backup with 64-bit file-system redirection turned off. Exit code 0 is logged
 * as the end of the backup; other codes write a SpoolFailed marker through markSpoolFailed.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupLogEntry;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.util.EventListener;

public class ShadowProtectFailureHandler extends BaseBackupTask
{
    /**
     * Bound to this instance and registered only for the duration of run.
     */
    private EventListener listener = new ReloadListener(this);

    /**
     * True when the system property equals "true", ignoring case, or when Platform reports
     * scheduler mode. It is evaluated once, when the class loads.
     */
    public static final boolean schedulerEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler")) || Platform.isSchedulerMode();

    /**
     * doBackup resets this to false, so a cancel set through setCancelled before run starts has no
     * effect.
     */
    private boolean cancelled = false;

    private BackupSet backupSetConfig;

    private String spoolRoot;

    private File workingDir;

    private SysStateSupport sourceSet = null;

    protected String backupName = null;

    /**
     * Writes the text "SpoolFailed" to a file of that name in tmp under the set's temp dir: temp
     * dir "T" and tmp "S" give T/S/SpoolFailed. If the write fails, the error message is chosen by
     * set type and fired to both the error log and the local error log.
     */
    public static void markSpoolFailed(BackupSet setCfg, ObcRes resource, BackupSetEvent event, String tmp)
    {
        String message = null;

        File _f = new File(setCfg.getTempDir(), tmp);
        StateFile sf = new StateFile(new File(_f, "SpoolFailed"));
        try
        {
            sf.write("SpoolFailed");
        }
        catch (IOException ioe)
        {
            if ("Microsoft Windows System Backup".equals(setCfg.getType()))
            {
                message = resource.getMessage("BS_MSWIN_SYSTEM_GENERATE_BACKUPIMAGE_FAILED", ioe.getMessage());
            }
            else if ("System State".equals(setCfg.getType()))
            {
                message = resource.getMessage("BS_SYSSTATE_GENERATE_BACKUPIMAGE_FAILED", ioe.getMessage());
            }

            event.fireLogErrorEvent(message);

            event.fireLogLocalErrorEvent(message);
        }
    }

    public ShadowProtectFailureHandler(SysStateSupport source, AppContext context, String set, String tmp, String backupName2, BackupSetEvent event)
    {
        super(context, event);
        // The set config is looked up by name from the context options, and the working dir comes
        // from the source.
        backupSetConfig = context.getOptions().getBackupSet(set);
        this.spoolRoot = tmp;
        backupName = backupName2;
        workingDir = new File(source.getWorkingDir());
        sourceSet = source;
    }

    public void run()
    {
        event.addListener(listener);
        try
        {
            doBackup();
        }
        finally
        {
            event.removeListener(listener);
        }
    }

    private void doBackup()
    {
        cancelled = false;
        prepareBackupSet(backupSetConfig);

        // The priority stays lowered on this thread after the backup returns.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        backupToWorkingDir(backupName);
    }

    private void backupToWorkingDir(String source)
    {
        if (cancelled)
        {
            return;
        }

        // connect to a UNC working directory with the backup set's credentials
        if (workingDir.getAbsolutePath().startsWith("\\\\") && windowsUtil != null)
        {
            String userName = backupSetConfig.getUsername();
            // A null or empty username skips the network connection entirely.
            if (userName != null && !"".equals(userName))
            {
                try
                {
                    if (!"".equals(backupSetConfig.getDomain()) && backupSetConfig.getDomain() != null)
                    {
                        userName = backupSetConfig.getDomain() + File.separator + backupSetConfig.getUsername();
                    }
                    String password = backupSetConfig.getPassword();
                    event.fireLogInfoEvent(new StringBuffer().append("Connect ").append(workingDir.getAbsolutePath()).append(" using ").append(userName).toString());
                    windowsUtil.netUse(userName, password, workingDir.getAbsolutePath());
                }
                catch (IOException ioe)
                {
                    // A failed connection is only reported, with the password shown as ???, and
                    // the backup continues. This report uses fireInfoEvent, not a log event.
                    String message = new StringBuffer().append("[SpoolMSSvr08Logic.callExternalExeToBackup] NetUse Login:").append(userName).append(" Password:??? Path:")
                                                       .append(workingDir.getAbsolutePath()).append(" Error: ").append(ioe.getMessage()).toString();
                    event.fireInfoEvent(message);
                }
            }
        }

        String purpose = resource.getMessage("BS_USING_WORKING_DIR");
        event.fireLogInfoEvent(resource.getMessage("BS_GENERAL_MSG", purpose, workingDir.getAbsolutePath()));
        // The same entry object is reused for the end-of-backup message below.
        BackupLogEntry be = new BackupLogEntry();
        be.message = purpose;
        be.detail = workingDir.getAbsolutePath();
        be.code = -1;
        event.fireLogBackupEvent(be);
        event.fireLogServerInfoEvent(resource.getMessage("BS_GENERAL_MSG", purpose, workingDir.getAbsolutePath()));
        event.fireLogLocalInfoEvent(resource.getMessage("BS_GENERAL_MSG", purpose, workingDir.getAbsolutePath()));

        boolean fsDisabled = false;

        int exitCode = 0;

        boolean is64bit = windowsUtil.is64bitWindows();

        if (is64bit)
        {
            // fsDisabled records whether the call turned redirection off, so it is turned back on
            // below only in that case.
            fsDisabled = windowsUtil.win64FsRedirection(false);
        }

        // With no source, or a set type other than the two handled, exitCode stays 0 and the run
        // is logged as finished.
        if (sourceSet != null)
        {
            if ("Microsoft Windows System Backup".equals(backupSetConfig.getType()))
            {
                exitCode = runMsWinSystemBackup(backupSetConfig, sourceSet.getExecutable(), sourceSet.getBaseDir(), context, source, spoolRoot, resource, event);
            }
            else if ("System State".equals(backupSetConfig.getType()))
            {
                exitCode = runSystemStateBackup(backupSetConfig, sourceSet.getExecutable(), sourceSet.getBaseDir(), context, source, spoolRoot, resource, event);
            }
        }

        if (is64bit && fsDisabled)
        {
            windowsUtil.win64FsRedirection(true);
        }

        if (exitCode == 0)
        {
            String message = resource.getMessage("BS_SYS_STATE_BACKUP_END");
            event.fireLogInfoEvent(message);

            be.message = message;
            be.detail = "";
            be.code = -1;
            event.fireLogBackupEvent(be);
            event.fireLogServerInfoEvent(message);
            event.fireLogLocalInfoEvent(message);
        }
        else
        {
            // Exit code -3 while cancelled returns without writing the failure marker. Any other
            // non-zero code writes it, even when cancelled.
            if (exitCode == -3 && cancelled)
            {
                return;
            }

            markSpoolFailed(backupSetConfig, resource, event, spoolRoot);
        }
    }

    /* accessor method */
    static boolean setCancelled(ShadowProtectFailureHandler instance, boolean cancelled)
    {
        // Returns the value that was passed in, not the field's previous value.
        instance.cancelled = cancelled;
        return cancelled;
    }
}
