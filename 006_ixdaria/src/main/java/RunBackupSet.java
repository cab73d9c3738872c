/*
 * Runs one backup set from the command line or a desktop GUI launch. main checks the arguments and
 * calls runBackup, which builds an AppContext and sets the message language; runBackupSet then
 * loads the set and checks the host and the selection. It resolves the backup type and hands the
 * set to one spool task and backup job pair for its application type, or to runOfmBackup for every
 * other type. The locale and runEnabled fields are filled during a run and read back through the
 * static accessors by the listener that receives each BackupSetEvent. When not in GUI mode,
 * messages go to the console.
 */
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.SQLServerExpt.SQLServerNotInstalled;
import com.ixdaria.afc.microsoft.SQLServerExpt.UnableToLoadLibrary;
import com.ixdaria.afc.microsoft.SystemStateExpt.SystemStateNotAvailable;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.backup.AppConfig;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.BaseBackupTask;
import com.ixdaria.backup.CipherException;
import com.ixdaria.backup.InvalidPIDException;
import com.ixdaria.backup.InvalidPropertiesException;
import com.ixdaria.backup.LocaleUtil;
import com.ixdaria.backup.LotusDominoBackupJob;
import com.ixdaria.backup.LotusDominoSpoolTask;
import com.ixdaria.backup.LotusNotesBackupJob;
import com.ixdaria.backup.LotusNotesSpoolTask;
import com.ixdaria.backup.MSExchangeBackupJob;
import com.ixdaria.backup.MSExchangeMailBackupJob;
import com.ixdaria.backup.MSExchangeSpoolTask;
import com.ixdaria.backup.MSSQLBackupJob;
import com.ixdaria.backup.MSSQLSpoolTask;
import com.ixdaria.backup.MSVirtualizationBackupJob;
import com.ixdaria.backup.MySQLBackupJob;
import com.ixdaria.backup.MySQLSpoolTask;
import com.ixdaria.backup.NoSuchUserException;
import com.ixdaria.backup.ObcCmdException;
import com.ixdaria.backup.OracleBackupJob;
import com.ixdaria.backup.OracleSpoolTask;
import com.ixdaria.backup.ProfileFileNotFoundException;
import com.ixdaria.backup.ProfileLoadException;
import com.ixdaria.backup.ProfileReadException;
import com.ixdaria.backup.ProfileWriteException;
import com.ixdaria.backup.SchedulerHost;
import com.ixdaria.backup.ShadowProtectBackupJob;
import com.ixdaria.backup.ShadowProtectTypePrompt;
import com.ixdaria.backup.SystemStateBackupJob;
import com.ixdaria.backup.SystemStateSpoolTask;
import com.ixdaria.backup.TransportClientNotAvailable;
import com.ixdaria.backup.VMwareBackupJob;
import com.ixdaria.backup.WindowsServerBackupException;
import com.ixdaria.backup.WindowsSystemBackupJob;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.BackupRequestTask;
import com.ixdaria.obc.ui.BackupTypeSelector;
import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.EventListener;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class RunBackupSet extends ToolBase 
{
	/** Locale of the user profile */
    private Locale locale = LocaleUtil.defaultLocale;
    /**
     * Stays true until runBackupSet copies the settings' run-enabled flag. The listener reads it
     * through getRunEnabled.
     */
    private boolean runEnabled = true;
    /**
     * The listener is built with this instance so it can read locale and runEnabled through the
     * package-level accessors. It is attached to each run's event and detached again in
     * runBackupSet's finally block.
     */
    private EventListener eventListener = new RunBackupSetListener(this);
    
    /** Indicate this tool is running as scheduler */
    private static final boolean scheduled = 
    	"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler")) || AppConfig.isScheduler();

    /** Indicate this tool is running within GUI */
    private static final boolean guiMode = AppConfig.DESKTOP_MODE && "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.UI"));

    /**
     * A single static reader wraps System.in so that every console prompt in the process shares
     * one buffer.
     */
    private static BufferedReader stdinReader = new BufferedReader(new InputStreamReader(System.in));

    private boolean stopRequested = false;

    /**
     * Gives "" for types that need no sub-type and for unknown types. In GUI mode, every other
     * type is asked through the dialog. Otherwise it is asked through the console prompt for that
     * application. For example, "Microsoft SQL Server" outside GUI mode goes to MSSQLTypePrompt,
     * and "FILE" returns "" at once.
     */
    private static String getBackupType(BackupSet backupSet)
    {
    	String backupType = backupSet.getBackupType();
		if ("FILE".equals(backupType) ||
		    "Lotus Notes".equals(backupType) ||
		    "Microsoft Exchange Mail".equals(backupType) ||
		    "Microsoft Exchange Mail (MAPI)".equals(backupType) ||
		    "MySQL".equals(backupType) ||
		    "System State".equals(backupType) ||
		    "Microsoft Windows System Backup".equals(backupType) ||			    
		    "Microsoft Windows Virtualization".equals(backupType) ||
		    "VMware Virtualization".equals(backupSet.getBackupType()))
		{
			backupType = "";
		}
		else if (guiMode)
		{
			backupType = showBackupTypeDialog(backupSet);
		}
		else if ("Lotus Domino".equals(backupType))
		{
			backupType = LotusDominoTypePrompt.promptBackupType(backupSet);
		}
		else if ("Microsoft Exchange Server".equals(backupType))
		{
			backupType = MSExchangeTypePrompt.promptBackupType(backupSet);
		}
		else if ("Microsoft SQL Server".equals(backupType))
		{
			backupType = MSSQLTypePrompt.promptBackupType(backupSet);
		}
		else if ("Oracle Database Server".equals(backupType))
		{
			backupType = OracleTypePrompt.promptBackupType(backupSet);
		}
		else if ("ShadowProtect Bare Metal".equals(backupType))
		{
			backupType = ShadowProtectTypePrompt.promptBackupType(backupSet);
		}
		else
		{
			backupType = "";
		}

		return backupType;
    }

	/**
	 * Looks up the dialog class by name through reflection and builds it with a new parent Frame,
	 * so this class has no compile-time link to that window class. The result is read right after
	 * setBackupSet, so any wait for the user happens inside that call or the constructor.
	 */
	private static String showBackupTypeDialog(BackupSet backupSet)
	{
		try
		{
            Frame f = new Frame();
            // The constructor is matched by the exact runtime class of the Frame, so the dialog
            // must declare a public constructor taking a java.awt.Frame.
            Class paramlist[] = {f.getClass()};
            Object arglist[] = {f};
	        Class cls = Class.forName("com.ixdaria.obc.ui.window.JBackupTypeSelectDialog");			                
            Constructor con = cls.getConstructor(paramlist);
            BackupTypeSelector ui = (BackupTypeSelector)con.newInstance(arglist);
            
            ui.setBackupSet(backupSet);

			// only a confirmed dialog gives a backup type
			if (ui.getResult() == 1)
			{
				return ui.getBackupType();
			}

			// A dialog that is cancelled or closed ends the run. This exception goes through
			// sneakyThrow and out of runBackupSet, and main shows its message.
			throw new Exception("BackupSet cannot run without set backup type");
		}
		catch (Throwable t)
		{
			// Reflection and dialog failures leave unchanged, with no wrapper, even though this
			// method declares no checked exceptions.
			throw sneakyThrow(t);
		}
	}

    /**
     * Returns true when the set has nothing to back up. Exchange Server counts as empty only with
     * no included paths and include-all off. Other types need both no included paths and no
     * selection filters. System State never counts as empty.
     */
    private static boolean isSelectionEmpty(BackupSet backupSet)
    {
		// for systemstate backup set, always backup empty selection
		if ("System State".equals(backupSet.getBackupType()))
			return false;

    	return "Microsoft Exchange Server".equals(backupSet.getBackupType()) ?
    		backupSet.getIncludedPaths().isEmpty() && !backupSet.isIncludeAll() :
    		backupSet.getIncludedPaths().isEmpty() && backupSet.getSelectionFilters().isEmpty();
    }

    /**
     * Runs in this order: locale and run flag, profile refresh, load, host check, selection check,
     * type resolution, work directory, then dispatch. The event listener is added first so every
     * step after it can raise events. The finally block undoes the listener and refreshes the
     * profile on every return or exception, except the System.exit path.
     */
    private void runBackupSet(AppContext appCtx, String label, String backupType, String deltaMode, boolean debug)
    throws LotusExpt,
		MSExchangeExpt,
		SQLServerNotInstalled, 
		UnableToLoadLibrary,
		SystemStateNotAvailable,
		MSVMExpt,		
		ObcCmdException,
		WindowsServerBackupException,
		ProfileFileNotFoundException,
		ProfileReadException,
		ProfileWriteException,
		ProfileLoadException,
		InvalidPIDException,
		CipherException,
		NoSuchUserException,
		TransportClientNotAvailable,
		InvalidPropertiesException,
		IOException,
		InterruptedException,
		SQLException
    {
        BackupSetEvent event = new BackupSetEvent();
        event.addListener(eventListener);

        try
        {
	        // Both fields must be set before any task runs, because the listener reads them while
	        // events fire.
	        locale = LocaleUtil.getLocale(appCtx.getProfile().getLanguage());
	    	runEnabled = appCtx.getSettings().isRunEnabled();
	
	    	refreshProfile(appCtx);
	
	        // load BackupSet profile
	        BackupSet backupSet = loadBackupSet(appCtx, label);
	        // The label is replaced by the loaded set's own label. Messages then show that label
	        // even when an ID was passed, which the usage text allows.
	        label = backupSet.getLabel();
	        
	        // Threads started later from this thread, such as the one in runOfmBackup, inherit
	        // this lowest priority.
	        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
	        
	        // Called before any task is built, so every task type below runs after it.
	        BackupRequestTask.enableBackupPrivilege2(backupSet, event);
	        
	        // check if hostname in this machine match with the one user assigned
	        if (guiMode)
	        {
	            // The value from getExcludePattern is used as the host the run is assigned to, and
	            // is compared with this machine's host name.
	            String scheduleHost = backupSet.getExcludePattern();
	
	            String localHost = "LOCALHOST";
	            // If the local name cannot be resolved, the literal "LOCALHOST" is compared
	            // instead.
	            try { localHost = InetAddress.getLocalHost().getHostName(); } catch (UnknownHostException unknownhostexception) {;}
	            // Both sides are upper-cased and trimmed. For example, "server01 " and "Server01"
	            // both become "SERVER01" and match.
	            scheduleHost = scheduleHost.toUpperCase().trim();
	            localHost = localHost.toUpperCase().trim();
	            if (debug)
	            {
	            	AppLog.setDebug(debug);
	            	AppLog.log("RunBackupSet", "scheduleHost:" + scheduleHost);
	            	AppLog.log("RunBackupSet", "localHost:" + localHost);
	            }
	            
	            // Confirm backup job is schedule to run on the same machine
	            if (!("*".equals(scheduleHost) || "?".equals(scheduleHost)) && !localHost.equals(scheduleHost))
	            {
	            	if (guiMode)
	            	{
	            		ObcRes res = AppContext.getResources();
		                // showConfirmDialog returns 0 only for Yes. No, or closing the dialog,
		                // returns early, and the finally block still runs.
		                int result = JOptionPane.showConfirmDialog(null, 
		                                   res.getMessage("BS_HOST_NOT_MATCH_SCHEDULEHOST_CONFIRM", localHost) 
		                                   + "\n\n"
		                                   + res.getMessage("BS_HOST_NOT_MATCH_SCHEDULEHOST_CONFIRM_QUESTION", label),
		                                   res.getMessage("BS_HOST_NOT_MATCH_SCHEDULEHOST_TITLE", label),
		                                   JOptionPane.YES_NO_OPTION,
		                                   JOptionPane.WARNING_MESSAGE);
		
		                // terminate the run if user click on 'no'
		                if (result != 0) 
		               		return;
	            	}
	            	else
	            	{
		                System.out.println("Scheduled backup is not enabled to run on this machine, '" + localHost + "'.");
		                System.out.print("Do you want to run the backup set '" + label + "'? Y(es)/N(o) >> ");
		                // Only "y" or "yes", in any letter case and with spaces trimmed, goes on.
		                // End of input (null) counts as a refusal.
		                String response = stdinReader.readLine();
		                response = (response == null) ? "" : response.toLowerCase().trim();
		                if (!"y".equals(response) && !"yes".equals(response))
		                	return;
	            	}
	            }
	        }
	
	        // With nothing selected, the run stops before a work directory is made or any task is
	        // built.
	        if (isSelectionEmpty(backupSet))
	        {
	        	// No backup source assigned, display the error message
	            String errMsg = "There are no files selected in backup set '" + label + "'";
	        	if (guiMode)
	        	{
	                JOptionPane.showMessageDialog(null, errMsg, "Error", JOptionPane.ERROR_MESSAGE);
	        	}
	        	else
	        	{
	        		System.err.println(errMsg);
	        	}
	
	        	return;
	        }        
	        
	        // Debug logging is set here for every run, while the earlier call only happened inside
	        // the host check.
	        AppLog.setDebug(debug);
	        AppLog.log("RunBackupSet", "Running [" + backupSet.getLabel() + "] ");
	
	        // retrieve backupType
	        if (backupType == null || "".equals(backupType))
	        {
	        	backupType = getBackupType(backupSet);
	        }

	        // The same work directory is passed to both the spool task and the backup job of one
	        // run.
	        String workDir = newBackupJob();
	
	        // Dispatch uses the set's stored application type, not the resolved backupType. Any
	        // type not matched here, including "FILE", ends in runOfmBackup.
	        if ("Lotus Domino".equals(backupSet.getBackupType()))
	        {
	        	runBothTasks(
	        		new LotusDominoSpoolTask(appCtx, backupSet.getSessionId(), workDir, backupType, event),	                            
	        		new LotusDominoBackupJob(appCtx, backupSet.getSessionId(), workDir, backupType, event, deltaMode));
	        }
	        else if ("Lotus Notes".equals(backupSet.getBackupType()))
	        {
	        	runBothTasks(
	                    new LotusNotesSpoolTask(appCtx, backupSet.getSessionId(), workDir, backupType, event),
	                    new LotusNotesBackupJob(appCtx, backupSet.getSessionId(), workDir, backupType, event, deltaMode));
	        }
	        else if ("Microsoft SQL Server".equals(backupSet.getBackupType()))
	        {
	        	runBothTasks(
	                    new MSSQLSpoolTask(appCtx, backupSet.getSessionId(), workDir, backupType, event),
	                    new MSSQLBackupJob(appCtx, backupSet.getSessionId(), workDir, backupType, event, deltaMode));
	        }
	        else if ("Microsoft Exchange Mail".equals(backupSet.getBackupType()))
	        {
	            System.out.println("This type of backupSet is currently depercated");
	            // Ends the process with status -1 at once. The finally block below does not run on
	            // this path.
	            System.exit(-1);
	        }
	        else if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getBackupType()))
	        {
	        	// Types with a null first task have no spool step, so only the backup job runs.
	        	runBothTasks(
	        		null,
	                new MSExchangeMailBackupJob(appCtx, backupSet.getSessionId(), workDir, event));
	        }
	        else if ("Microsoft Exchange Server".equals(backupSet.getBackupType()))
	        {
	        	runBothTasks(
			            new MSExchangeSpoolTask(appCtx, backupSet.getSessionId(), workDir, backupType, event),
	        			new MSExchangeBackupJob(appCtx, backupSet.getSessionId(), workDir, backupType, event, deltaMode));
	        }
			else if ("Microsoft Windows System Backup".equals(backupSet.getBackupType()))
			{
				runBothTasks(
					null,
					new WindowsSystemBackupJob(appCtx, backupSet.getSessionId(), workDir, backupType, event, deltaMode, debug));
			}
	        else if ("MySQL".equals(backupSet.getBackupType()))
	        {
	        	runBothTasks(
	                    new MySQLSpoolTask(appCtx, backupSet.getSessionId(), workDir, backupType, event),
	                    new MySQLBackupJob(appCtx, backupSet.getSessionId(), workDir, backupType, event, deltaMode));
	        }
	        else if ("Oracle Database Server".equals(backupSet.getBackupType()))
	        {
	        	runBothTasks(
	                    new OracleSpoolTask(appCtx, backupSet.getSessionId(), workDir, backupType, event),
	                    new OracleBackupJob(appCtx, backupSet.getSessionId(), workDir, backupType, event, deltaMode));
	        }
	        else if ("ShadowProtect Bare Metal".equals(backupSet.getBackupType()))
	        {
	        	runBothTasks(
	        		null,
	                new ShadowProtectBackupJob(appCtx, backupSet.getSessionId(), workDir, backupType, event, deltaMode, debug));
	        }
	        else if ("System State".equals(backupSet.getBackupType()))
	        {
	        	runBothTasks(
	        			new SystemStateSpoolTask(appCtx, backupSet.getSessionId(), workDir, backupType, event),
	        			new SystemStateBackupJob(appCtx, backupSet.getSessionId(), workDir, backupType, event, deltaMode));
	        }
			else if ("Microsoft Windows Virtualization".equals(backupSet.getBackupType()))
			{
				runBothTasks(
					null,
					new MSVirtualizationBackupJob(appCtx, backupSet.getSessionId(), workDir, backupType, event, deltaMode, debug));
			}
			else if ("VMware Virtualization".equals(backupSet.getBackupType()))
			{
				runBothTasks(
					null,
					new VMwareBackupJob(appCtx, backupSet.getSessionId(), workDir, backupType, event, deltaMode, debug));
			}
	        else
	        {
	        	// The resolved backupType is not passed on; only the delta mode reaches
	        	// SchedulerHost.
	        	runOfmBackup(appCtx, backupSet, event, deltaMode);
	        }
        }
        finally
        {
        	// The listener is removed before the profile refresh, so events from the refresh do
        	// not reach this run's listener.
        	event.removeListener(eventListener);
        	
        	refreshProfile(appCtx);
        }

    }
    
	/**
	 * Calls run() directly, so both tasks run one after the other on the calling thread. The first
	 * task finishes completely before the second starts, and either may be null.
	 */
	private static void runBothTasks(BaseBackupTask abovetask, BaseBackupTask bottomtask)
	{
		if (abovetask != null)
		{
			abovetask.run();
		}

		if (bottomtask != null)
		{
			bottomtask.run();
		}
	}

    private static void runOfmBackup(AppContext appCtx, BackupSet backupSet, BackupSetEvent event, String deltaMode)
    throws IOException, InterruptedException
    {
        SchedulerHost task = new SchedulerHost(appCtx, backupSet.getSessionId(), event, deltaMode);
        // The name carries the current time in milliseconds, for example
        // "RunOFMBackup_1700000000000".
        String name = "RunOFMBackup_" + Long.toString(System.currentTimeMillis());

        // In desktop mode the task runs on the current thread under the new name. Otherwise it
        // gets its own thread, and join keeps this method from returning until that thread ends.
        // An interrupt during join surfaces as InterruptedException.
        if (AppConfig.DESKTOP_MODE)
        {
            Thread.currentThread().setName(name);
            task.run();
        }
        else
        {
        	Thread t = new Thread(task, name);
            t.start();
            t.join();
        }
    }

	/**
	 * @param args - command line argument
	 */
    public static void main(String[] args)
    {
        // Only GUI mode sets the Windows look and feel. If it is unsupported, the default look is
        // kept silently.
        try
        {
            // use windows look and feel
            if (guiMode)
            	UIManager.setLookAndFeel(new WindowsLookAndFeel());
        }
        catch (UnsupportedLookAndFeelException e) {}

    	try
    	{
            // Positional arguments: APP_HOME, BACKUP_SET, then optional BACKUP_TYPE, SETTING_HOME,
            // DELTA_MODE and DEBUG_MODE. Each optional one is only read when every earlier
            // position is present.
            if (args.length >= 2)
            {
                // get obm_home
                String appHome = args[0];
                File f  = new File(appHome);
                if (!f.exists() || (!f.isDirectory()))
                {
                    String errMsg = "The specified application installation location (APP_HOME) '" + f.getAbsolutePath() + "' does not exist";
                	throw new Exception(errMsg);
                }

                // get backup_set
                String label = args[1];

                // get setting_home
                String settingHome = null;

                // get backup type
                String backupType = "FILE";
                if (args.length > 2)
                {
                	String value = args[2];
                    // The type is stored upper-cased. For example, "log" becomes "LOG", and an
                    // empty third argument passes through as "".
                    backupType = value.toUpperCase();
                    if ("".equals(backupType) ||
                        "FILE".equals(backupType) ||
                        "DATABASE".equals(backupType) ||
                        "DIFFERENTIAL".equals(backupType) ||
                        "LOG".equals(backupType))
                    {
                    	// intend to do nothing
                    }
                    else
                    {
                    	String errMsg = "The specified BACKUP TYPE '" + value + "' is invalid";
                    	throw new Exception(errMsg);
                    }
                }

                // get setting home
                if (args.length > 3 && !"".equals(args[3]))
                {
                	settingHome = args[3];

                    f  = new File(settingHome);
                    if (!f.exists() || (!f.isDirectory()))
                    {
                        String errMsg = "The specified user settings location (SETTING_HOME) '" + f.getAbsolutePath() + "' does not exist";
                    	throw new Exception(errMsg);
                    }
                }

                // get delta mode
                String deltaMode = "";
                if (args.length > 4)
                {
                	String value = args[4];                	
                	deltaMode = value.toUpperCase();
                    if ("".equals(deltaMode) ||
                        "F".equals(deltaMode) ||
                        "D".equals(deltaMode) ||
                        "I".equals(deltaMode))
                    {
                    	// intend to do nothing
                    }
                    else
                    {
                    	String errMsg = "The specified IN-FILE DELTA MODE '" + value + "' is invalid";
                    	throw new Exception(errMsg);
                    }
                }
                
                // get debug
                String debugMode = "NO-DEBUG";
                if (args.length > 5)
                {
                	// After trimming and upper-casing, only "DEBUG" or "Y" turn debug on. For
                	// example, " debug " gives true, while "yes" gives false.
                	debugMode = args[5].trim().toUpperCase();
                }

                boolean debug = false;
                if ("DEBUG".equals(debugMode))
                {
                    debug = true;
                }
                else if ("Y".equals(debugMode))
                {
                    debug = true;
                }

                // run backup set
                RunBackupSet app = new RunBackupSet();                	
                app.runBackup(appHome, settingHome, label, backupType, deltaMode, debug);

                return;
            }
            else if (args.length == 1 && "-help".equals(args[0].toLowerCase()))
            {
            	printUsage();
            	return;
            }
            else if (args.length < 2)
            {
            	// No arguments prints this line and then the usage. A single argument other than
            	// -help prints only the usage.
            	System.out.println("RunBackupSet: missing operand");
            }

            printUsage();
    	}
    	catch(Throwable t)
        {
    		// Only the message is shown. A throwable with no message prints "null" on the console.
    		String msg = t.getMessage();
        	if (guiMode)
        	{
                JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
        	}
        	else
        	{
        		System.err.println(msg);
        	}
        }
    }
    
    /**
     * Runs the backup set specified by the <code>label</code>.
     * <p>
     * @param   home    the obm_home path
     * @param   label   the label of the Backup Set of interest
     * @param   type    the backup type
     * <p>
     * @see     #RunBackupSet()
     * @see     #main(String args[])
     */
    public void runBackup(String home, String settingHome, String label, String type)
    {
        try
        {
            runBackup(home, settingHome, label, type, "", false);
        }
    	catch(Throwable t)
        {
        	String msg = t.getMessage();
        	System.err.println(msg);
        }
    }

    /**
     * Runs the backup set specified by the <code>label</code>.
     * <p>
     * @param   home    the obm_home path
     * @param   label   the label of the Backup Set of interest
     * @param   type    the backup type
     * @param	debug	whether to turn on debug
     * <p>
     * @see     #RunBackupSet()
     * @see     #main(String args[])
     */
    public void runBackup(String home, String settingHome, String label, String type, String deltaMode, boolean debug)
    throws LotusExpt,
		MSExchangeExpt,
		SQLServerNotInstalled, 
		UnableToLoadLibrary,
		SystemStateNotAvailable,
		MSVMExpt,
		ObcCmdException,
		WindowsServerBackupException,
		ProfileFileNotFoundException,
		ProfileReadException,
		ProfileWriteException,
		ProfileLoadException,
		InvalidPIDException,
		CipherException,
		NoSuchUserException,
		TransportClientNotAvailable,
		InvalidPropertiesException,
		IOException,
		InterruptedException,
		SQLException,
		ParserConfigurationException,
		SAXException
    {
    	// load AppContext
        AppContext appCtx = new AppContext(home, settingHome);

        // The resource language is set from the profile before the run, so prompts and dialog
        // texts use it.
        ObcRes.setLanguage(appCtx.getProfile().getLanguage());

        // run backup
        runBackupSet(appCtx, label, type, deltaMode, debug);
    }
    
    private static void printUsage()
    {
    	System.out.println();
    	System.out.println("Usage: RunBackupSet APP_HOME BACKUP_SET [BACKUP_TYPE [SETTING_HOME [DELTA_MODE [DEBUG_MODE]]]]");
    	System.out.println("   or: RunBackupSet -help");
    	System.out.println("Run a backup job of BACKUP_SET.");
    	System.out.println("In the -help form, display this help and exit.");
    	System.out.println();
    	System.out.println("  APP_HOME       specify the DIRECTORY of application installation location");
    	System.out.println("  BACKUP_SET     specify the BACKUP SET NAME, or ID");
    	System.out.println("  BACKUP_TYPE    specify the BACKUP TYPE");
    	System.out.println("                 FILE:         File backup");
    	System.out.println("                 DATABASE:     Full database backup");
    	System.out.println("                 DIFFERENTIAL: Differential database backup");
    	System.out.println("                 LOG:          Log database backup");
    	System.out.println("  SETTING_HOME   specify the DIRECTORY of user settings location");
    	System.out.println("                 (e.g., the default location is C:\\Users\\%USERNAME%\\.obm)");
    	System.out.println("  DELTA_MODE     specify the IN-FILE DELTA MODE");
    	System.out.println("                 F:  Full File backup");
    	System.out.println("                 D:  Differential In-file Delta backup");
    	System.out.println("                 I:  Incremental In-file Delta backup");
    	System.out.println("                 \"\": using backup set in-file delta setting");
    	System.out.println("  DEBUG_MODE     specify the DEBUG MODE");
    	System.out.println("                 DEBUG:    enable DEBUG");
    	System.out.println("                 NO-DEBUG: disable DEBUG");
    }

    /**
     * The package-level static accessors let the listener read state without public getters.
     */
    static boolean isScheduled()
    {
    	return scheduled;
    }

    static Locale getLocale(RunBackupSet pObj)
    {
    	return pObj.locale;
    }

    static boolean getRunEnabled(RunBackupSet pObj)
    {
    	return pObj.runEnabled;
    }

    /**
     * Rethrows any throwable without wrapping it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
    	throw (T) thrown;
    }
}
