/*
 * Command-line entry point that runs one stored backup set. main validates the positional
 * arguments and builds an ObcConfig, then execute loads the set, calls an impersonation method,
 * checks that something is selected and dispatches on the set's data owner string to a run method.
 * Most run methods create a first task and an upload task that share one timestamp and run them in
 * order on the calling thread, and several first resolve a missing backup type. Progress reaches
 * the console through a log listener attached to the static backupSetEvent, which every run method
 * hands to its tasks. A finally block in execute undoes logged-on user impersonation, closes a set
 * monitor and detaches the listener.
 */
package unnamed;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SystemStateExpt;
import com.ixdaria.backup.ExchangeSpoolCommand;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.DominoUploadCommand;
import com.ixdaria.backup.BackupSetJob;
import com.ixdaria.backup.MapiUploadCommand;
import com.ixdaria.backup.LocaleUtil;
import com.ixdaria.backup.SystemStateUploadCommand;
import com.ixdaria.backup.BackupJob2;
import com.ixdaria.backup.LotusBackupTask;
import com.ixdaria.backup.OracleBackupTask;
import com.ixdaria.backup.BackupTask;
import com.ixdaria.backup.DominoSpoolCommand;
import com.ixdaria.backup.ConfigException;
import com.ixdaria.backup.SystemStateBackupTask;
import com.ixdaria.backup.PlatformFlags;
import com.ixdaria.backup.MssqlUploadCmd;
import com.ixdaria.backup.Log;
import com.ixdaria.backup.ShadowProtectException;
import com.ixdaria.backup.BackupJobController;
import com.ixdaria.backup.ShadowProtectUtil;
import com.ixdaria.backup.BackupJobRunner;
import com.ixdaria.backup.ObcConfig;
import com.ixdaria.backup.GenericUploadCommand;
import com.ixdaria.backup.BackupJob5;
import com.ixdaria.backup.LotusNotesBackupTask;
import com.ixdaria.backup.Win2008OnlyException;
import com.ixdaria.backup.BackupTypeSelector;
import com.ixdaria.backup.WindowsSystemUploadCommand;
import com.ixdaria.backup.ShadowProtectBackupJob;
import com.ixdaria.backup.JobCloser;
import com.ixdaria.backup.ValueEvent;
import com.ixdaria.backup.ItemInfo;
import com.ixdaria.backup.DateUtil;
import com.ixdaria.backup.LogEventAdapter;
import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.awt.Frame;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.EventListener;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import com.ixdaria.afc.microsoft.MSExMessageExpt$ExchangeNotInstalled;
import com.ixdaria.afc.microsoft.MSExMessageExpt$UnableToLoadLibrary;

/**
 * This example class shows how to run a backup set
 *
 */
public class RunBackupSet extends ObmCallInterface
{
    /**
     * Routes backup events to standard output. Info, warning and error events are printed the same
     * way, each prefixed by a date prompt built from this instance's locale and verbose flag, and
     * nothing is printed in a scheduled run. Dialog-message events are passed to the monitor only
     * when one is set.
     */
    private EventListener listener = new LogEventAdapter()
    {
        public final void doLogInfo(ValueEvent value)
        {
            if (!scheduled)
            {
                // The anonymous class reads the outer instance's private fields through the static
                // accessors near the end of the class; locale and verbose are set at the start of
                // execute, before the listener is attached.
                String displayPrompt = DateUtil.getDisplayPrompt(getLocale(RunBackupSet.this), getVerbose(RunBackupSet.this));
                System.out.println(displayPrompt + " " + value.toString());
            }
        }
        
        public final void doLogWarn(ValueEvent value)
        {
            if (!scheduled)
            {
                String displayPrompt = DateUtil.getDisplayPrompt(getLocale(RunBackupSet.this), getVerbose(RunBackupSet.this));
                System.out.println(displayPrompt + " " + value.toString());
            }
        }
        
        public final void doLogError(ValueEvent value)
        {
            if (!scheduled)
            {
                String displayPrompt = DateUtil.getDisplayPrompt(getLocale(RunBackupSet.this), getVerbose(RunBackupSet.this));
                System.out.println(displayPrompt + " " + value.toString());
            }
        }
        
        public final void doDialogMessage(ValueEvent value)
        {
            // The cast assumes every dialog-message event carries an ItemInfo; any other value
            // throws ClassCastException.
            ItemInfo itemInfo = (ItemInfo)value.getValue();
            if (getMonitor(RunBackupSet.this) != null)
                getMonitor(RunBackupSet.this).showItem(itemInfo.getName(), itemInfo.getPath(), itemInfo.getCount(), itemInfo.getSize());
        }
    };
    
    /**
     * Static so the static run methods can pass it to their tasks; execute creates a fresh one on
     * each call and attaches the listener to it.
     */
    private static BackupSetEvent backupSetEvent;
    
    /**
     * Set only after impersonateLogon returns, so the finally block reverts to the process's own
     * identity exactly when a logged-on user was impersonated.
     */
    private boolean needsCleanup = false; 
    
    public BufferedWriter wri;
    
    private Locale locale;
    private boolean verbose;
    
    /**
     * Checked for null before each use, in the dialog-message handler and in the finally block of
     * execute.
     */
    private JobCloser monitor = null;
    
    /**
     * Both flags are fixed once, when the class loads, by the static block below; scheduled is
     * read by the listener and execute, uiMode by execute and the backup type resolution.
     */
    protected final static boolean scheduled;
    protected final static boolean uiMode;
    
    static
    {
        // A scheduled run is detected either from the system property, matched case-insensitively
        // so "TRUE" also counts, or from PlatformFlags; a missing property leaves only the
        // PlatformFlags check.
        scheduled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler")) || PlatformFlags.isScheduledRun();
        // In UI mode, errors go to Swing dialogs on Windows and the backup type comes from a
        // dialog instead of the per-owner lookup.
        uiMode = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.UI"));
    }
    
    /**
     * Runs one backup set end to end; deltaType is the validated mode letter from main or an empty
     * string, and deepCheck switches on debug logging. Failures before dispatch, such as config
     * reading, propagate to main, while failures inside a run method are reported by message and
     * end execute normally.
     */
    private final void execute(ObcConfig config, String backupSet_name, String backupType, String deltaType, boolean deepCheck) throws Exception
    {
        try
        {
            // Locale and verbose must be set before the listener prints anything, since each
            // printed line's prompt is built from them.
            locale = LocaleUtil.toLocale(config.getConfigStore().getLanguage());
            verbose = config.getIniConfig().isVerbose();
            
            // The listener is attached before any task can fire events and is detached again in
            // the finally block.
            backupSetEvent = new BackupSetEvent();
            backupSetEvent.addListener(listener);
        
            retryGetProfile(config);
            
            // Lookup goes first through the inherited getBackupSet and falls back to the session
            // info; only when both return null is the run abandoned.
            BackupSet backupSet = this.getBackupSet(config, backupSet_name);
            
            if (backupSet == null)
            {
                backupSet = config.getSessionInfo().findBackupSet(backupSet_name);
                
                if (backupSet == null)
                {
                    // The doubled single quotes are printed literally, since neither println nor
                    // the dialog runs the string through a message formatter.
                    String message = "[RunBackupSet.main] Cannot find backup set ''"+backupSet_name+"''";
                    
                    // Errors are reported as a modal dialog with the Windows look and feel only in
                    // UI mode on Windows, and on standard error otherwise; every error path below
                    // follows the same rule.
                    if (uiMode && PlatformFlags.isWindows)
                    {
                        UIManager.setLookAndFeel(new WindowsLookAndFeel());
                        JOptionPane.showMessageDialog(null, message,
                                                      "Error", JOptionPane.ERROR_MESSAGE);
                    }
                    else
                        System.err.println(message);
                    
                    // Returning here still runs the finally block; no impersonation has happened
                    // yet, so needsCleanup is still false.
                    return;
                }                
            }

            // A new Java thread starts with its creator's priority, so the generic upload thread
            // created later on non-Windows platforms also runs at this lowest priority.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY); // running at lowest priority
            
            // Scheduled runs with the profile enabled impersonate the logged-on user; every other
            // case goes through impersonateBackupSet.
            if (scheduled)
            {
                if (config.isProfileEnabled()) // impersonate as logged in user
                {
                    impersonateLogon(backupSet); // running as logged on user
                    needsCleanup = true;
                }
                else
                    impersonateBackupSet(backupSet);
                
                try 
                {
                    if (!PlatformFlags.noDialog && PlatformFlags.dialogEnabled)
                    {
                    }
                }
                catch (Exception ge)
                {
                    System.out.println("Fail to create Dialog");
                }
            }
            else
                impersonateBackupSet(backupSet);
            
            // Checked only after impersonation; an empty selection returns before any task is
            // created, and the finally block then undoes a logged-on user impersonation.
            if (hasNoFilesSelected(backupSet))
            {
                String message = "[RunBackupSet.main] There are no files selected in backup set ''"+backupSet_name+"''";
                
                if (uiMode && PlatformFlags.isWindows)
                {
                    UIManager.setLookAndFeel(new WindowsLookAndFeel());
                    JOptionPane.showMessageDialog(null, message,
                                                  "Error", JOptionPane.ERROR_MESSAGE);
                }
                else
                    System.err.println(message);
                
                return;
            }
                
            String logHead = "[" + backupSet.getName() + "] ";
            
            // Log.debugEnabled is a static flag, so this switches debug output for the whole
            // process, not just this backup set.
            Log.debugEnabled = deepCheck;
            Log.debugTag("RunBackupSet", "Running " + logHead);
             
            // The data owner string chooses the run method, and an owner not matched by any branch
            // falls to the generic upload at the end. Two branches pass the literal "DATABASE"
            // instead of the command-line backup type, and the MAPI branch passes no type at all.
            if ("Microsoft SQL Server".equals(backupSet.getDataOwner()))
            {
                try {
                    runSqlServerBackup(config, backupSet, backupType, deltaType);
                }
                catch (Exception sqle) 
                {
                    // Each branch reports a failure by its message only and then returns from
                    // execute. The finally block still runs and undoes any logged-on user
                    // impersonation.
                    if (uiMode && PlatformFlags.isWindows)
                    {
                        UIManager.setLookAndFeel(new WindowsLookAndFeel());
                        JOptionPane.showMessageDialog(null, sqle.getMessage());
                    }
                    else System.err.println(sqle.getMessage()); return; 
                }
            }
            else if ("Microsoft Exchange Server".equals(backupSet.getDataOwner()))
            {
                try {
                    runExchangeBackup(config, backupSet, backupType, deltaType);
                }
                catch (Exception msee) 
                {
                    if (uiMode && PlatformFlags.isWindows)
                    {
                        UIManager.setLookAndFeel(new WindowsLookAndFeel());
                        JOptionPane.showMessageDialog(null, msee.getMessage());
                    }
                    else System.err.println(msee.getMessage()); return; 
                }
            }
            else if ("Oracle Database Server".equals(backupSet.getDataOwner()))
            {
                try {
                    runOracleBackup(config, backupSet, backupType, deltaType);
                }
                catch (Exception sqle) 
                {
                    if (uiMode && PlatformFlags.isWindows)
                    {
                        UIManager.setLookAndFeel(new WindowsLookAndFeel());
                        JOptionPane.showMessageDialog(null, sqle.getMessage());
                    }
                    else System.err.println(sqle.getMessage()); return; 
                }
            }
            else if ("Lotus Notes".equals(backupSet.getDataOwner()))
            {
                try {
                    runLotusNotesBackup(config, backupSet, "DATABASE", deltaType);
                }
                catch (Exception se) 
                {
                    if (uiMode && PlatformFlags.isWindows)
                    {
                        UIManager.setLookAndFeel(new WindowsLookAndFeel());
                        JOptionPane.showMessageDialog(null, se.getMessage());
                    }
                    else System.err.println(se.getMessage()); return; 
                }
            }
            else if ("Lotus Domino".equals(backupSet.getDataOwner()))
            {
                try {
                    runLotusDominoBackup(config, backupSet, backupType, deltaType);
                }
                catch (Exception se) 
                {
                    if (uiMode && PlatformFlags.isWindows)
                    {
                        UIManager.setLookAndFeel(new WindowsLookAndFeel());
                        JOptionPane.showMessageDialog(null, se.getMessage());
                    }
                    else System.err.println(se.getMessage()); return; 
                }
            }
            else if ("MySQL".equals(backupSet.getDataOwner()))
            {
                try {
                    runMySqlBackup(config, backupSet, "DATABASE", deltaType);
                }
                catch (Exception sqle) 
                {
                    if (uiMode && PlatformFlags.isWindows)
                    {
                        UIManager.setLookAndFeel(new WindowsLookAndFeel());
                        JOptionPane.showMessageDialog(null, sqle.getMessage());
                    }
                    else System.err.println(sqle.getMessage()); return; 
                }
            }
            else if ("System State".equals(backupSet.getDataOwner()))
            {
                try {
                    runSystemStateBackup(config, backupSet, backupType, deltaType);
                }
                catch (Exception se) 
                {
                    if (uiMode && PlatformFlags.isWindows)
                    {
                        UIManager.setLookAndFeel(new WindowsLookAndFeel());
                        JOptionPane.showMessageDialog(null, se.getMessage());
                    }
                    else System.err.println(se.getMessage()); return; 
                }
            }
            else if ("Microsoft Exchange Mail".equals(backupSet.getDataOwner()))
            {
                // This owner only prints a notice; no task runs, and execute goes straight to its
                // finally block.
                System.out.println("This type of backupSet is currently depercated");
            }
            else if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getDataOwner()))
            {
                try
                {
                    // Neither the backup type nor the delta type is passed for this owner.
                    runExchangeMapiBackup(config, backupSet);
                }
                catch(Exception me)
                {
                    if (uiMode && PlatformFlags.isWindows)
                    {
                        UIManager.setLookAndFeel(new WindowsLookAndFeel());
                        JOptionPane.showMessageDialog(null, me.getMessage());
                    }
                    else System.err.println(me.getMessage()); return; 
                }
            }
            else if ("Microsoft Windows System Backup".equals(backupSet.getDataOwner()))
            {
                try
                {
                    // Only this branch and the next hand deepCheck on to their task as its debug
                    // flag.
                    runWindowsSystemBackup(config, backupSet, backupType, deltaType, deepCheck);
                }
                catch (Exception ge)
                {
                    if (uiMode && PlatformFlags.isWindows)
                    {
                        UIManager.setLookAndFeel(new WindowsLookAndFeel());
                        JOptionPane.showMessageDialog(null, ge.getMessage());
                    }
                    else System.err.println(ge.getMessage()); return;
                }
            }
            else if ("ShadowProtect Bare Metal".equals(backupSet.getDataOwner()))
            {
                try
                {
                    runShadowProtectBackup(config, backupSet, backupType, deltaType, deepCheck);
                }
                catch (Exception se)
                {
                    if (uiMode && PlatformFlags.isWindows)
                    {
                        UIManager.setLookAndFeel(new WindowsLookAndFeel());
                        JOptionPane.showMessageDialog(null, se.getMessage());
                    }
                    else System.err.println(se.getMessage()); return; 
                }
            }
            else
            {           
                try
                {
                    // Owners without their own branch use a single generic upload command built
                    // from the session id and delta type, with no spool step and no backup type.
                    GenericUploadCommand uploadCmd = new GenericUploadCommand(config, backupSet.getSessionId(),
                                                                              backupSetEvent, deltaType);

                    if (scheduled)
                        uploadCmd.setScheduled(true);
                    
                    // The name joins a fixed prefix and the current millisecond count, so runs
                    // started in different milliseconds get distinct thread names.
                    String threadName = "RunOFMBackup_" + Long.toString(System.currentTimeMillis());
                    
                    // Both paths finish the upload before execute continues: on Windows the
                    // command runs on the current thread, renamed to threadName, and elsewhere on
                    // a new thread that is joined at once.
                    if (PlatformFlags.isWindows)
                    {
                        Thread.currentThread().setName(threadName);
                        uploadCmd.run();
                    }
                    else
                    {
                        Thread backupThread = new Thread(uploadCmd, threadName);
                        backupThread.start();
                        // join blocks until the upload ends, so the finally block never runs while
                        // it is still going; an InterruptedException here is reported like any
                        // other failure.
                        backupThread.join();
                    }
                } 
                catch(Exception e) 
                {
                    if (uiMode && PlatformFlags.isWindows)
                    {
                        UIManager.setLookAndFeel(new WindowsLookAndFeel());
                        JOptionPane.showMessageDialog(null, e.getMessage());
                    }
                    else System.err.println(e.getMessage()); return;
                }    
            }
            
        }
        finally
        {
            // Runs on every exit path, early returns included.
            if (needsCleanup)
                impersonateSelf();
            
            // The monitor is closed only in scheduled runs.
            if (scheduled  && monitor != null)
                monitor.close();
            
            // The null check covers a failure before the event object was first created, for
            // example while reading the language or the verbose setting.
            if (backupSetEvent != null)
                backupSetEvent.removeListener(listener);
        }
    }   
    
    /**
     * Resolves a missing backup type, then runs the first task and the upload task with one shared
     * timestamp and session id. A null type from getBackupType ends the method silently without
     * running either task, and execute then reports nothing.
     */
    private final static void runSqlServerBackup(ObcConfig config, BackupSet backupSet, String backupType, 
                                                 String deltaType) throws SQLServerExpt.SQLServerNotInstalled,
                                                                          SQLServerExpt.UnableToLoadLibrary, ConfigException
    {
        if (backupType==null || "".equals(backupType))
        {
            // Message resources for the configured language are loaded before the backup type is
            // resolved, whether by the per-owner lookup or by the UI dialog.
            ObcRes.loadResource(config.getConfigStore().getLanguage());
            backupType = getBackupType(backupSet, config);
             
            if (backupType==null)
                return;
        }

        // Taken once and handed to both tasks, so the two tasks of one run carry the same
        // timestamp.
        String timestamp = getTimestamp();
            
        BackupTask backupTask = null;
        BackupTask uploadTask = null;
         
        backupTask = new BackupJob5(config, backupSet.getSessionId(), timestamp, backupType, backupSetEvent);
        uploadTask = new MssqlUploadCmd(config, backupSet.getSessionId(), timestamp, backupType, backupSetEvent, deltaType);

        // Strictly sequential: the upload starts only after the first task's run returns, and an
        // unchecked exception from the first task skips the upload.
        backupTask.run();
        uploadTask.run();
    }
    
    /**
     * Same resolve-then-run sequence as runSqlServerBackup, with ExchangeSpoolCommand first and
     * BackupJobController as the upload.
     */
    private final static void runExchangeBackup(ObcConfig config, BackupSet backupSet, String backupType, 
                                                String deltaType) throws MSExchangeExpt, ConfigException
    {
        if (backupType==null || "".equals(backupType))
        {
            ObcRes.loadResource(config.getConfigStore().getLanguage());
            backupType = getBackupType(backupSet, config);
            if (backupType==null)
                return;
        }
        
        String timestamp = getTimestamp();
            
        BackupTask backupTask = null;
        BackupTask uploadTask = null;
        
        backupTask = new ExchangeSpoolCommand(config, backupSet.getSessionId(), timestamp, backupType, backupSetEvent);
        uploadTask = new BackupJobController(config, backupSet.getSessionId(), timestamp, backupType, backupSetEvent, deltaType);

        backupTask.run();
        uploadTask.run();  
    }

    /**
     * Same sequence, with BackupSetJob first and OracleBackupTask as the upload.
     */
    private final static void runOracleBackup(ObcConfig config, BackupSet backupSet, String backupType, 
                                              String deltaType) throws ConfigException, SQLException
    {
        if (backupType==null || "".equals(backupType))
        {
            ObcRes.loadResource(config.getConfigStore().getLanguage());
            backupType = getBackupType(backupSet, config);

            if (backupType==null)
                return;
        }

        String timestamp = getTimestamp();
            
        BackupTask backupTask = null;
        BackupTask uploadTask = null;
        
        backupTask = new BackupSetJob(config, backupSet.getSessionId(), timestamp, backupType, backupSetEvent);
        uploadTask = new OracleBackupTask(config, backupSet.getSessionId(), timestamp, backupType,  backupSetEvent, deltaType);

        backupTask.run();
        uploadTask.run();  
    }

    /**
     * Same sequence, with DominoSpoolCommand first and DominoUploadCommand as the upload.
     */
    private final static void runLotusDominoBackup(ObcConfig config, BackupSet backupSet, String backupType, 
                                                   String deltaType) throws LotusExpt, IOException
    {   
        if (backupType==null || "".equals(backupType))
        {
            ObcRes.loadResource(config.getConfigStore().getLanguage());
            backupType = getBackupType(backupSet, config);
         
            if (backupType==null)
                return;
        }

        String timestamp = getTimestamp();

        BackupTask backupTask = null;
        BackupTask uploadTask = null;
        
        backupTask = new DominoSpoolCommand(config, backupSet.getSessionId(), timestamp, backupType, backupSetEvent);
        uploadTask = new DominoUploadCommand(config, backupSet.getSessionId(), timestamp, backupType, backupSetEvent, deltaType);

        backupTask.run();
        uploadTask.run();  
    }

    /**
     * Has no resolution step: execute always passes "DATABASE" here, and the value goes to both
     * tasks unchanged.
     */
    private final static void runLotusNotesBackup(ObcConfig config, BackupSet backupSet, String backupType, 
                                                  String deltaType) throws LotusExpt, IOException
    {  
        String timestamp = getTimestamp();

        BackupTask spoolTask = new LotusBackupTask(config, backupSet.getSessionId(), timestamp, backupType, backupSetEvent);
        BackupTask uploadTask = new LotusNotesBackupTask(config, backupSet.getSessionId(), timestamp, backupType, backupSetEvent, deltaType);

        spoolTask.run();
        uploadTask.run();
    }
    
    /**
     * A null or empty type falls back to "DATABASE" without calling getBackupType.
     */
    private final static void runMySqlBackup(ObcConfig config, BackupSet backupSet, String backupType, 
                                             String deltaType) throws ConfigException
    {
        if (backupType==null || "".equals(backupType))
            backupType = "DATABASE";
        
        String timestamp = getTimestamp();

        BackupTask backupTask = null;
        BackupTask uploadTask = null; 
        
        backupTask = new BackupJobRunner(config, backupSet.getSessionId(), timestamp, backupType, backupSetEvent);
        uploadTask = new BackupJob2(config, backupSet.getSessionId(), timestamp, backupType, backupSetEvent, deltaType);

        backupTask.run();
        uploadTask.run();
    }
   
    /**
     * The backup type is passed to both tasks as given, including an empty string, since this
     * method has no resolution step.
     */
    private final static void runSystemStateBackup(ObcConfig config, BackupSet backupSet, String backupType, 
                                                   String deltaType) throws SystemStateExpt.SystemStateNotAvailable,
                                                                            ConfigException
    {
        String timestamp = getTimestamp();

        BackupTask backupTask = null;
        BackupTask uploadTask = null; 
        
        backupTask = new SystemStateBackupTask(config, backupSet.getSessionId(), timestamp, backupType, backupSetEvent);
        uploadTask = new SystemStateUploadCommand(config, backupSet.getSessionId(), timestamp, backupType, backupSetEvent, deltaType);

        backupTask.run();
        uploadTask.run();
    }
    
    /**
     * Runs a single upload task without a backup or delta type; there is no spool step.
     */
    private final static void runExchangeMapiBackup(ObcConfig config, BackupSet backupSet) throws MSExMessageExpt,
                                                                                                  MSExMessageExpt$ExchangeNotInstalled, 
                                                                                                  MSExMessageExpt$UnableToLoadLibrary, 
                                                                                                  ConfigException
    {
        String timestamp = getTimestamp();

        BackupTask uploadTask = null;
        
        uploadTask = new MapiUploadCommand(config, backupSet.getSessionId(), timestamp, backupSetEvent);
                                           
        uploadTask.run();
    }
    
    /**
     * A single upload task receives the backup type as given, the delta type and the debug flag;
     * there is no resolution step.
     */
    private final static void runWindowsSystemBackup(ObcConfig config, BackupSet backupSet, String backupType,
    										         String deltaType, boolean debug) throws ConfigException, Win2008OnlyException
    {
        String timestamp = getTimestamp();
        BackupTask uploadTask = new WindowsSystemUploadCommand(config, backupSet.getSessionId(),
                                 							   timestamp, backupType, backupSetEvent, deltaType, debug);
        uploadTask.run();   
    }
    
    /**
     * Resolves a missing type like the other methods but without loading message resources first,
     * then runs a single task that also takes the delta type and the debug flag.
     */
    private final static void runShadowProtectBackup(ObcConfig config, BackupSet backupSet, String backupType,
            String deltaType, boolean debug) throws ConfigException, 
                                                    ShadowProtectException
    {
        if (backupType == null || "".equals(backupType))
        {
            backupType = getBackupType(backupSet, config);
            if (backupType == null)
                return;
        }
         
        String timestamp = getTimestamp();

        BackupTask uploadTask = new ShadowProtectBackupJob(config, backupSet.getSessionId(),
                                                           timestamp, backupType, 
                                                           backupSetEvent, deltaType, debug);
        uploadTask.run();
    }
    
    /**
     * System-state sets are never treated as empty. Exchange server sets are empty when no paths
     * are selected and their system-state-or-backup flag is false. Every other owner counts as
     * empty only when it has neither selected paths nor source filters, so a set with no paths but
     * one source filter still runs.
     */
    private final static boolean hasNoFilesSelected(BackupSet backupSet)
    {
        if ("System State".equals(backupSet.getDataOwner()))
            return false;
        else if ("Microsoft Exchange Server".equals(backupSet.getDataOwner()))
            return backupSet.getSelectedPaths().isEmpty() && (backupSet.isSystemStateOrBackup())==false;
        else
            return backupSet.getSelectedPaths().isEmpty() && backupSet.getSourceFilters().isEmpty();
    }
    
    /**
     * Parses the positional arguments, checks both directories and the mode letter, runs execute
     * on a new instance and exits the JVM. Only the first two arguments are required. The exit
     * status is 0 when execute returns, even after it reported an error and returned early, and -1
     * on a usage error or any Throwable.
     */
    public final static void main(String[] argv)
    {
        try
        {
            String usageMsg = "Usage: java RunBackupSet [OBM_HOME] [BACKUP-SET] [BACKUP-TYPE] [SETTING_HOME] [DELTA-TYPE] [MODE:DEBUG] ";
            
            if (argv.length < 2)
            {
                System.err.println(usageMsg);
                System.exit(-1);
                return;
            }
            
            String obmHomeDir = argv[0];
            File f = new File(obmHomeDir);
            // OBM_HOME must name an existing directory; a relative path appears in the message
            // resolved against the working directory.
            if (!f.exists() || !f.isDirectory())
                throw new Exception("[RunBackupSet.main] OBM_HOME '"+f.getAbsolutePath()+"' does not exist.");
            String backupSet_name = argv[1];
            String backupType = argv.length>2 ? argv[2] : "";
            // An empty fourth argument counts as absent, so later arguments can be given while
            // SETTING_HOME stays unset; ObcConfig then receives null.
            String tmpSettingHome = argv.length>3 && !"".equals(argv[3]) ? argv[3] : null;

            if (tmpSettingHome != null)
            {
                f = new File(tmpSettingHome);
                if (!f.exists() || !f.isDirectory())
                    throw new Exception("[RunBackupSet.main] SETTING_HOME '"+f.getAbsolutePath()+"' does not exist.");
            }
            // The fifth argument becomes execute's deltaType; an absent or empty value stays
            // empty.
            String backupMode = argv.length>4 ? argv[4] : "";

            if (!"".equals(backupMode))
            {
                // The letter is upper-cased first, so "i" is accepted as "I"; anything else, for
                // example "x", throws, and main exits with -1.
                backupMode = backupMode.toUpperCase();
            
                if ("I".equals(backupMode))
                    backupMode = "I";
                else if ("D".equals(backupMode))
                    backupMode = "D";
                else if ("F".equals(backupMode))
                    backupMode = "F";
                else
                    throw new Exception("Incompatible type.");
            }
            
            // Debug is on when the sixth argument is "debug" in any case or exactly "Y"; for
            // example "Debug" switches it on but "y" does not, because only the first test
            // upper-cases the value.
            String printDebugLog = argv.length>5 ? argv[5] : "No-Debug";
            
            boolean deepCheck = false;
            if("DEBUG".equals(printDebugLog.toUpperCase()))
            {
                deepCheck = true;
            }
            if("Y".equals(printDebugLog))
            {
                deepCheck = true;
            }

            ObcConfig config = new ObcConfig(obmHomeDir, tmpSettingHome);

            (new RunBackupSet()).execute(config, backupSet_name, backupType, backupMode, deepCheck);
            
            // Called again after execute returns and before the process exits with status 0.
            retryGetProfile(config);
            System.exit(0);
        }
        catch(Throwable th)
        {
            // Any Throwable, errors included, prints its stack trace and ends the process with
            // status -1.
            th.printStackTrace(System.err);
            System.exit(-1);
        }
        
    }

    /**
     * Chooses a backup type for a set whose command line gave none. In UI mode the dialog decides
     * for every owner and either returns a type or throws. Otherwise known owners map to a lookup
     * in a per-owner class, a fixed "DATABASE" or an empty string, and an unknown owner yields
     * null, which the run methods treat as a reason to skip the backup.
     */
    public final static String getBackupType(BackupSet backupSet, ObcConfig config)
    {
        if (uiMode) {
           return selectBackupType(backupSet, config);
        }
        
        String backupType = "";

        if ("Microsoft SQL Server".equals(backupSet.getDataOwner()))
        {
                backupType = MSSQLBackupTypeConsole.getBackupType(backupSet);
        }
        else if ("Microsoft Exchange Server".equals(backupSet.getDataOwner())) {
                backupType = MSExchangeBackupTypeConsole.getBackupType(backupSet);
        } else if ("Oracle Database Server".equals(backupSet.getDataOwner())) {
                backupType = OracleBackupTypeConsole.getBackupType(backupSet);
        }
        else if ("MySQL".equals(backupSet.getDataOwner()))
        {
            backupType = "DATABASE";
        }
        else if ("Lotus Domino".equals(backupSet.getDataOwner()))
        {
                backupType = LotusDominoBackupTypeConsole.getBackupType(backupSet);
        }
        else if ("Lotus Notes".equals(backupSet.getDataOwner()))
        {
                backupType = "DATABASE";
        }
        else if ("Microsoft Windows System Backup".equals(backupSet.getDataOwner()))
        {
                // An empty string, not null, so a run method that checks only for null still goes
                // ahead.
                backupType = "";
        }
        else if ("ShadowProtect Bare Metal".equals(backupSet.getDataOwner()))
        {
                backupType = ShadowProtectUtil.getBackupType(backupSet);
        }
        else
            return null;
        
        return backupType;
    }
    
    /**
     * Shows the backup type dialog, loaded by class name at run time, and returns the type the
     * user confirmed; a cancelled dialog or any failure while loading, building or showing it is
     * thrown on unchanged.
     */
    private final static String selectBackupType(BackupSet backupSet, ObcConfig config)
    {
        try
        {
            Class[] loadClazz = new Class[1];
            // This entry is replaced before the constructor lookup, so the constructor is found by
            // the Frame class alone.
            loadClazz[0] = fileClass==null ? (fileClass=classForName("java.io.File")) : fileClass;
            Object[] objects = new Object[1];
            objects[0] = config.getCanonicalDir();
         
            // A missing dialog class surfaces as ClassNotFoundException and is rethrown below.
            Class cpdClass = Class.forName("com.ixdaria.obc.ui.window.JBackupTypeSelectDialog");
            Frame frmParent = new Frame();
            loadClazz[0] =frmParent.getClass();
            // getConstructor needs a public constructor whose single parameter type is exactly
            // java.awt.Frame, the runtime class of frmParent.
            Constructor dialogConstructor = cpdClass.getConstructor(loadClazz);
            objects[0] = frmParent;
            // The dialog must implement BackupTypeSelector, or the cast throws ClassCastException,
            // which is rethrown like any other failure.
            BackupTypeSelector cpd = (BackupTypeSelector)dialogConstructor.newInstance(objects);

            // The user option and type are read only after showDialog returns.
            cpd.showDialog(backupSet);

            // 1: the user confirmed a backup type
            if(cpd.getUserOption() == 1)
            {
                return cpd.getBackupType();
            }
            else
               throw new Exception("BackupSet cannot run without set backup type");
        }
        catch( Throwable te )
        {
            // Lets checked exceptions leave a method with no throws clause; in execute they land
            // in the owner's catch block and their message is reported.
            throw RunBackupSet.<RuntimeException>rethrow(te);
        }
    }
    
    /**
     * Static accessors let the anonymous listener read this instance's private state; each returns
     * the field of the given instance.
     */
    static final Locale getLocale(RunBackupSet rs)
    {
        return rs.locale;
    }
    
    static final boolean getVerbose(RunBackupSet rs)
    {
        return rs.verbose;
    }
    
    static final JobCloser getMonitor(RunBackupSet rs)
    {
        return rs.monitor;
    }

    /**
     * Cache of the java.io.File class, filled on first use in selectBackupType.
     */
    static Class fileClass;

    static final Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe)
        {
            // A missing class becomes an unchecked error that keeps the original message.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // At the call site T is RuntimeException, and generics are erased, so the cast checks
        // nothing and the original throwable is thrown unchanged; the declared return never
        // happens.
        throw (T) thrown;
    }

}
