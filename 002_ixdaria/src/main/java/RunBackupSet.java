/*
 * Command-line and Windows GUI entry point that runs one backup set once. main checks up to six
 * positional arguments (install directory, set name, backup type, settings directory, in-file
 * delta mode, debug flag) and passes them to runBackup, which builds a BackupContext and calls
 * runBackupJob. runBackupJob finds the set and may ask the user to confirm a manual run. It
 * refuses an empty selection and fills in a missing backup type through getBackupType. It then
 * picks a job pair by the set's type string and runs it through runJobs, or through runOfmBackup
 * for any other type. Per-run state (locale, session flag, the found set) lives in instance fields
 * that the static accessors and main's cleanup read afterwards.
 */
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.microsoft.MSClusterExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SystemStateExpt;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.BackupRequestTask;
import com.ixdaria.obc.ui.BackupTypeDialog;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.backup.LocaleUtil;
import com.ixdaria.encryptedio.BackupSetTask;
import com.ixdaria.encryptedio.BackupCommandBase;
import com.ixdaria.encryptedio.BackupException;
import com.ixdaria.encryptedio.LotusBackupJob;
import com.ixdaria.encryptedio.DominoBackupJob;
import com.ixdaria.encryptedio.ExchangeBackupJob;
import com.ixdaria.encryptedio.SqlServerBackupJob;
import com.ixdaria.encryptedio.DbBackupJob;
import com.ixdaria.encryptedio.OracleBackupTask;
import com.ixdaria.encryptedio.SystemStateBackupTask2;
import com.ixdaria.encryptedio.LotusDominoBackupTask;
import com.ixdaria.encryptedio.LotusNotesBackupCmd;
import com.ixdaria.encryptedio.MapiMessageBackupCmd;
import com.ixdaria.encryptedio.MsExchangeBackupCmd;
import com.ixdaria.encryptedio.MsSqlBackupCmd;
import com.ixdaria.encryptedio.SystemBackupCmd;
import com.ixdaria.encryptedio.HyperVBackupCmd;
import com.ixdaria.encryptedio.MySqlBackupTask;
import com.ixdaria.encryptedio.OracleDbBackupTask;
import com.ixdaria.encryptedio.ShadowProtectBackupTask;
import com.ixdaria.encryptedio.SystemStateBackupTask3;
import com.ixdaria.encryptedio.UploadVMwareCmd;
import com.ixdaria.encryptedio.BackupException2;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.backup.BackupTypePrompt;
import com.ixdaria.encryptedio.ShadowProtectNotAvailableException;
import com.ixdaria.encryptedio.AcbNotSupportedException;
import com.ixdaria.encryptedio.AddOnModulesExceededException;
import com.ixdaria.encryptedio.ClientTypeException;
import com.ixdaria.encryptedio.PasswordIncorrectException;
import com.ixdaria.encryptedio.ServerStoppedException;
import com.ixdaria.encryptedio.UserLockedException;
import com.ixdaria.encryptedio.UserNotExistException;
import com.ixdaria.encryptedio.UserQuotaExceededException;
import com.ixdaria.encryptedio.UserSuspendedException;
import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.EventListener;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * <b>RunBackupSet</b>
 * <p/>
 * This is a utility class for running backup set.
 */
public class RunBackupSet
    extends BackupSetUtils
{
    /**
     * Holds the default locale until runBackupJob replaces it with the locale for the user
     * profile's language; getLocale(utility) reads it.
     */
    private Locale locale = LocaleUtil.DEFAULT_LOCALE;

    /**
     * Defaults to true and is overwritten from the context's session options at the start of each
     * runBackupJob call; getSessionFlag(utility) reads it.
     */
    private boolean sessionFlag = true;

    /**
     * Stays null until runBackupJob finds the set, so main's finally block can tell whether a set
     * was ever loaded and of which type.
     */
    private BackupSet backupSet = null;

    /**
     * Built once per instance with a reference back to this object, added to each run's
     * BackupSetEvent and removed again in runBackupJob's finally block.
     */
    private EventListener eventListener = new RunBackupSetEventListener(this);

    /**
     * Computed once at class load: true when the system property equals "true" in any letter case,
     * or when AppConfig.isScheduler() reports true.
     */
    private final static boolean scheduled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler")) || AppConfig.isScheduler();

    /**
     * GUI mode needs both a Windows host and the UI property set to "true"; on any other platform
     * every prompt and error goes to the console.
     */
    private final static boolean guiMode = AppConfig.IS_WINDOWS && "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.UI"));

    /**
     * One shared reader over System.in, so repeated console prompts in the same process read from
     * the same buffer.
     */
    private static BufferedReader stdinReader = new BufferedReader(new InputStreamReader(System.in));

    private boolean stopRequested = false;

    /**
     * Determines the backup type to use when none was given on the command line.
     */
    private static String getBackupType(BackupSet aBackupSet)
    {
        // The empty string is the result for every type in the exclusion list below and for any
        // non-GUI type not matched by the console branches, for example "MySQL" or an unknown
        // type.
        String backupType = "";

        // Lists the nine types that never get a backup type chosen here; all other types fall
        // through to the dialog or to a per-type console prompt.
        if (!"FILE".equals(aBackupSet.getType()) && !"Lotus Notes".equals(aBackupSet.getType()) && !"Microsoft Exchange Mail".equals(aBackupSet.getType())
            && !"Microsoft Exchange Mail (MAPI)".equals(aBackupSet.getType()) && !"MySQL".equals(aBackupSet.getType()) && !"System State".equals(aBackupSet.getType())
            && !"Microsoft Windows System Backup".equals(aBackupSet.getType()) && !"Microsoft Windows Virtualization".equals(aBackupSet.getType()) && !"VMware Virtualization".equals(aBackupSet.getType()))

        {
            // In GUI mode the dialog is used for every type not excluded above, including types
            // the console branch below has no case for.
            if (guiMode)
            {
                // Throws, rather than returning, when the user cancels, which aborts runBackupJob
                // before any job starts.
                backupType = selectBackupType(aBackupSet);
            }
            else
            {
                // Each console branch hands the choice to a helper chosen for that set type; an
                // unmatched type keeps the empty string.
                if ("Lotus Domino".equals(aBackupSet.getType()))
                {
                    backupType = DatabaseLogTypeName.getBackupTypeName(aBackupSet);
                }
                else

                if ("Microsoft Exchange Server".equals(aBackupSet.getType()))
                {
                    backupType = FourTypeBackupTypeName.getBackupTypeName(aBackupSet);
                }
                else if ("Microsoft SQL Server".equals(aBackupSet.getType()))
                {
                    backupType = PromptBackupTypeFromConsole.promptBackupType(aBackupSet);
                }
                else if ("Oracle Database Server".equals(aBackupSet.getType()))
                {
                    backupType = DatabaseLogTypeNameAlt.getBackupTypeName(aBackupSet);
                }
                else if ("ShadowProtect Bare Metal".equals(aBackupSet.getType()))
                {
                    backupType = BackupTypePrompt.promptBackupType(aBackupSet);
                }
            }
        }

        return backupType;
    }

    /* open a backup type selection dialog
        throw an exception if use press cancel or close button */
    private static String selectBackupType(BackupSet aBackupSet)
    {
        // Every failure, including a missing dialog class or a cancelled dialog, is caught as
        // Throwable and rethrown unchanged through sneakyThrow, so this method needs no throws
        // clause.
        try
        {
            // The frame serves only as the dialog's owner and is passed to the constructor that
            // takes a single Frame.
            Frame oBMFrame = new Frame();
            oBMFrame.setName("Backup Type Dialog");
            final Class[] FRAME_CLASS = {oBMFrame.getClass()};
            final Object[] INIT_ARGS =
                {oBMFrame};

            // The dialog class is loaded by name at run time, so the console path never needs that
            // UI class to be present.
            BackupTypeDialog dBackupType =
                (BackupTypeDialog)
                Class.forName("com.ixdaria.obc.ui.window.JBackupTypeSelectDialog")
                    .getConstructor(FRAME_CLASS)
                    .newInstance(INIT_ARGS);

            dBackupType.setBackupSet(aBackupSet);

            int result = dBackupType.showDialog();
            // The owner frame is disposed as soon as the dialog returns, before the result is
            // checked, so both outcomes release it.
            oBMFrame.dispose();

            // Only a result of 1 counts as a confirmed choice; any other value leads to the
            // exception below.
            if (result == 1)
            {
                return dBackupType.getBackupType();
            }
            else
            {
                throw new Exception("BackupSet cannot run without set backup type");
            }
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    private static boolean isSelectionEmpty(BackupSet aBackupSet)
    {
        // System State is never treated as empty. Exchange Server is empty only when it has no
        // selected files and the all-selected flag is off. Every other type is empty when both
        // selected files and selected entries are empty. For example, an Exchange Server set with
        // no files but all-selected on is not empty.
        return "System State".equals(aBackupSet.getType()) ? false :
            (
            "Microsoft Exchange Server".equals(aBackupSet.getType()) ?
            aBackupSet.getSelectedFiles().isEmpty() && ! aBackupSet.isAllSelected() :
             aBackupSet.getSelectedFiles().isEmpty() &&
            aBackupSet.getSelectedEntries().isEmpty()
            );
    }

    /**
     * Runs one backup of the named set and always detaches the listener and refetches the profile
     * on the way out. It returns silently when the user declines a manual run or the selection is
     * empty. In those cases no job object is ever built.
     */
    private void runBackupJob(BackupContext aContext,
                              String aBackupSetName,
                              String aBackupType,
                              String aDeltaMode,
                              boolean debug)
        throws
        LotusExpt,
        MSClusterExpt,
        MSExchangeExpt,
        MSVMExpt,
        SQLServerExpt.SQLServerNotInstalled,
        SQLServerExpt.UnableToLoadLibrary,
        SystemStateExpt.SystemStateNotAvailable,
        BackupException, BackupException2, ShadowProtectNotAvailableException,
        AcbNotSupportedException,
        AddOnModulesExceededException,
        ClientTypeException,
        PasswordIncorrectException,
        ServerStoppedException,
        UserLockedException,
        UserNotExistException,
        UserQuotaExceededException,
        UserSuspendedException,
        IOException,
        InterruptedException, SQLException
    {
        BackupSetEvent event = new BackupSetEvent();
        // The listener is attached before the try, and the finally block removes it on every exit
        // path, including the early returns.
        event.addListener(eventListener);
        try
        {
            // Locale and session flag are set before the set lookup, so they already hold this
            // run's values if a later step throws.
            locale = LocaleUtil.getLocale(aContext.getUserProfile().getLanguage());
            sessionFlag = aContext.getSessionOptions().isSessionFlag();
            fetchProfileWithRetry(aContext);

            // Get the BackupSet object corresponding to the given backup set name.
            backupSet = findBackupSet(aContext, aBackupSetName);

            // Obtain backup set name for exception message
            final String BSET_NAME = backupSet.getName();

            // Jobs run on this thread through run(), and a thread created by runOfmBackup inherits
            // this priority, so the whole backup runs at minimum priority.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            BackupRequestTask.enableBackupPrivilege2(backupSet, event);

            if (debug)
            {
                // Turns on debug logging early so the three flags below are logged before the
                // confirmation step; debug is set again further down in every case.
                ObcLog.setDebug(debug);
                ObcLog.log("RunBackupSet.runBackupJob", "isScheduleRun: " + backupSet.isScheduleRun());
                ObcLog.log("RunBackupSet.runBackupJob", "isEnableOfflineMode: " + backupSet.isEnableOfflineMode());
                ObcLog.log("RunBackupSet.runBackupJob", "isEnablelogoutMode: " + backupSet.isEnableLogoutMode());
            }

            // Confirmation is asked only when the set has none of scheduled run, offline mode or
            // logout mode enabled.
            if (! (backupSet.isScheduleRun() || backupSet.isEnableOfflineMode() || backupSet.isEnableLogoutMode()))
            {
                // Check if it can run this backup set at this machine
                String sHost = AppConfig.getHostName();

                if (guiMode)
                {
                    ObcRes res = BackupContext.getResources();
                    int answer = JOptionPane.showConfirmDialog(
                        null,
                        res.getMessage("BS_HOST_NOT_MATCH_SCHEDULEHOST_CONFIRM", sHost) + "\n\n"
                        + res.getMessage("BS_HOST_NOT_MATCH_SCHEDULEHOST_CONFIRM_QUESTION", BSET_NAME),
                        res.getMessage("BS_HOST_NOT_MATCH_SCHEDULEHOST_TITLE", BSET_NAME),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE);

                    // OK_OPTION and YES_OPTION share one value in Swing, so only Yes continues.
                    // No, or closing the dialog, ends the run.
                    if (answer != JOptionPane.OK_OPTION)
                    {
                        return;
                    }
                }
                else
                {
                    System.out.println("Scheduled backup is not enabled to run on this machine, '"+sHost+"'.");
                    System.out.print("Do you want to run the backup set '"+BSET_NAME+"'? Y(es)/N(o) >> ");
                    // A null line (end of input) becomes the empty answer and counts as no. " YES
                    // " is lowered and trimmed to "yes" and accepted.
                    String line = stdinReader.readLine();
                    String answer = (line == null) ? "" : line.toLowerCase().trim();
                    if (! ("y".equals(answer) || "yes".equals(answer)))
                    {
                        return;
                    }
                }
            }

            // An empty selection ends the run here with a message, before any backup type prompt
            // or job creation.
            if (isSelectionEmpty(backupSet))
            {
                String msg = "There are no files selected in backup set '"+BSET_NAME+"'";
                if (guiMode)
                {
                    JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
                }
                else
                {
                    System.err.println(msg);
                }
                return;
            }

            // Applies the caller's debug setting in every case, including turning debug off when
            // debug is false.
            ObcLog.setDebug(debug);
            ObcLog.log("RunBackupSet", "Running [" + backupSet.getName() + "] ");

            // Only a missing or empty type is resolved from the set. A type given on the command
            // line, for example "LOG", is used as given for every set type.
            if (aBackupType == null || "".equals(aBackupType))
            {
                aBackupType = getBackupType(backupSet);
            }

            // The same timestamp string is given to both objects of a pair, so the stage and the
            // command share one run name.
            String sBackupSetName = currentTimestamp();

            // Each branch builds an optional stage job and a command for the same set id, name,
            // type and event. runJobs runs them in that order.
            if ("Lotus Domino".equals(backupSet.getType()))
            {
                runJobs(new LotusBackupJob(aContext, backupSet.getId(), sBackupSetName, aBackupType, event),
                        new LotusDominoBackupTask(aContext, backupSet.getId(), sBackupSetName, aBackupType, event, aDeltaMode));
            }
            else if ("Lotus Notes".equals(backupSet.getType()))
            {
                runJobs(new DominoBackupJob(aContext, backupSet.getId(), sBackupSetName, aBackupType, event),
                        new LotusNotesBackupCmd(aContext, backupSet.getId(), sBackupSetName, aBackupType, event, aDeltaMode));
            }
            else if ("Microsoft SQL Server".equals(backupSet.getType()))
            {
                runJobs(new SqlServerBackupJob(aContext, backupSet.getId(), sBackupSetName, aBackupType, event),
                        new MsSqlBackupCmd(aContext, backupSet.getId(), sBackupSetName, aBackupType, event, aDeltaMode));
            }
            else if ("Microsoft Exchange Mail".equals(backupSet.getType())) {
                System.out.println("This type of backupSet is currently depercated");
                // Ends the process with status -1 without running a backup. The finally block
                // below is not reached, because exit does not return.
                System.exit(-1);
            }
            else if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
            {
                // The MAPI command takes no backup type and has no stage job.
                runJobs(null,
                        new MapiMessageBackupCmd(aContext, backupSet.getId(), sBackupSetName, event, aDeltaMode));
            }
            else if ("Microsoft Exchange Server".equals(backupSet.getType()))
            {
                runJobs(new ExchangeBackupJob(aContext, backupSet.getId(), sBackupSetName, aBackupType, event),
                        new MsExchangeBackupCmd(aContext, backupSet.getId(), sBackupSetName, aBackupType, event, aDeltaMode));
            }
            else if ("Microsoft Windows System Backup".equals(backupSet.getType()))
            {
                runJobs(null,
                        new SystemBackupCmd(aContext, backupSet.getId(), sBackupSetName, aBackupType, event, aDeltaMode));
            }
            else if ("MySQL".equals(backupSet.getType()))
            {
                runJobs(new DbBackupJob(aContext, backupSet.getId(), sBackupSetName, aBackupType, event),
                        new MySqlBackupTask(aContext, backupSet.getId(), sBackupSetName, aBackupType, event, aDeltaMode));
            }
            else if ("Oracle Database Server".equals(backupSet.getType()))
            {
                runJobs(new OracleBackupTask(aContext, backupSet.getId(), sBackupSetName, aBackupType, event),
                        new OracleDbBackupTask(aContext, backupSet.getId(), sBackupSetName, aBackupType, event, aDeltaMode));
            }
            else if ("ShadowProtect Bare Metal".equals(backupSet.getType()))
            {
                runJobs(null,
                    new ShadowProtectBackupTask(aContext, backupSet.getId(), sBackupSetName, aBackupType, event, aDeltaMode));
            }
            else if ("System State".equals(backupSet.getType()))
            {
                runJobs(new SystemStateBackupTask2(aContext, backupSet.getId(), sBackupSetName, aBackupType, event),
                        new SystemStateBackupTask3(aContext, backupSet.getId(), sBackupSetName, aBackupType, event, aDeltaMode));
            }

            else
            if ("Microsoft Windows Virtualization".equals(backupSet.getType()))
            {
                // The two virtualization commands are the only ones that also receive the debug
                // flag.
                runJobs(null,
                        new HyperVBackupCmd(aContext, backupSet.getId(), sBackupSetName, aBackupType, event, aDeltaMode, debug));

            }

            else
            if ("VMware Virtualization".equals(backupSet.getType()))
            {
                runJobs(null,
                        new UploadVMwareCmd(aContext, backupSet.getId(), sBackupSetName, aBackupType, event, aDeltaMode, debug));
            }

            else
            {
                // FILE sets and every type not listed above go here. This path uses no backup
                // type, only the in-file delta mode.
                runOfmBackup(aContext, backupSet, event, aDeltaMode);
            }


        }
        finally
        {
            event.removeListener(eventListener);
            // Fetches the profile again after the run, even when the run failed, returned early or
            // was declined.
            fetchProfileWithRetry(aContext);

        }
    }

    /**
     * Runs the stage, then the command, one after the other on the calling thread, skipping either
     * one when it is null. If the stage throws, the command does not run.
     */
    private static void runJobs(BackupCommandBase stage, BackupCommandBase cmd) {
        if (stage != null) {
            stage.run();
        }
        if (cmd != null) {
            cmd.run();
        }
    }

    private static void runOfmBackup(BackupContext aContext, BackupSet aBackupSet, BackupSetEvent aEvent, String aFdmDeltaMode)
                                        throws InterruptedException
    {
        // The task is built from the set id and delta mode only; the backup type and run name used
        // by the other branches are not passed.
        BackupSetTask bsTask = new BackupSetTask(aContext, aBackupSet.getId(), aEvent, aFdmDeltaMode);
        // The name is "RunOFMBackup_" followed by the current epoch milliseconds, which keeps
        // names distinct between runs started at different milliseconds.
        String threadName = "RunOFMBackup_" + Long.toString(System.currentTimeMillis());
        if( AppConfig.IS_WINDOWS )
        {
            // On Windows the task runs inline on the current thread, which is renamed first so its
            // name matches the one used on other platforms.
            Thread.currentThread().setName(threadName);
            bsTask.run();
        }
        else
        {
            // On other platforms a separate thread runs the task, and join blocks until it
            // finishes; an interrupt while waiting surfaces as InterruptedException.
            Thread backupThread = new Thread(bsTask, threadName);

            // Since BackupSetTask is runnable, we need a client thread to run the task.
            backupThread.start();

            // Wait for the backup thread to finish.
            backupThread.join();
        }
    }

    /**
     * Argument positions are fixed: each later argument needs all earlier ones to be given, and an
     * empty string keeps a slot's default.
     */
    public static void main(String aArgs[])
    {
        RunBackupSet utility = new RunBackupSet();
        final String PREFIX = "[RunBackupSet.main]";
        try
        {
            // A look-and-feel the platform does not support is ignored, and startup continues with
            // the default look.
            if (guiMode)
            {
                UIManager.setLookAndFeel(new WindowsLookAndFeel());
            }
        }
        catch (UnsupportedLookAndFeelException ex)
        {
        }

        try
        {
            // Only a lone "-help", matched in any letter case, prints usage; with more arguments
            // it would be read as APP_HOME.
            if (aArgs.length == 1 && "-help".equals(aArgs[0].toLowerCase()))
            {
                printUsage();
                return;
            }

            String appDir = "";
            // APP_HOME must name an existing directory; with no arguments at all it defaults to
            // the parent directory "..".
            if (aArgs.length > 0)
            {
                appDir = aArgs[0];
                File fileObj = new File(appDir);
                if (!fileObj.isDirectory())
                {
                    String msg = PREFIX +" The specified application installation location (APP_HOME) '" +
                        fileObj.getAbsolutePath() + "' does not exist.";
                    throw new Exception(msg);
                }
            }
            else
            {
                appDir = "..";
            }

            String bsetName = "";
            if (aArgs.length > 1)
            {
                bsetName = aArgs[1];
            }

            String bkType= "";
            if (aArgs.length > 2)
            {
                bkType = aArgs[2];
            }
            // The type is uppercased before the check and is passed on uppercased, so "log"
            // becomes "LOG". POWEROFF and SKIP pass this check although the usage text does not
            // list them.
            String bkTypeUp = bkType.toUpperCase();
            if (! ("".equals(bkTypeUp) ||
                    "FILE".equals(bkTypeUp) ||
                    "DATABASE".equals(bkTypeUp) ||
                    "DIFFERENTIAL".equals(bkTypeUp) ||
                    "LOG".equals(bkTypeUp) ||
                    "COPY".equals(bkTypeUp) ||
                    "POWEROFF".equals(bkTypeUp) ||
                    "SKIP".equals(bkTypeUp))
               )
            {
                String msg = PREFIX +" The specified BACKUP TYPE '" +
                    bkType + "' is invalid";
                throw new Exception(msg);
            }

            // An empty SETTING_HOME skips the directory check and is passed to BackupContext as
            // the empty string.
            String settingDir = "";
            if (aArgs.length > 3)
            {
                settingDir = aArgs[3];
                if (! "".equals(settingDir))
                {
                    File fileObj = new File(settingDir);
                    if (!fileObj.isDirectory())
                    {
                        String msg = PREFIX + " The specified user settings location (SETTING_HOME) '" +
                                        fileObj.getAbsolutePath() + "' does not exist.";
                        throw new Exception(msg);
                    }
                }
            }

            String fdmDeltaMode = "";
            String fdmDeltaModeUp = "";
            if (aArgs.length > 4)
            {
                fdmDeltaMode = aArgs[4];
                fdmDeltaModeUp = fdmDeltaMode.toUpperCase();
                if (! ("".equals(fdmDeltaModeUp) ||
                       "F".equals(fdmDeltaModeUp) ||
                       "D".equals(fdmDeltaModeUp) ||
                       "I".equals(fdmDeltaModeUp)))
                {
                    throw new Exception("The specified IN-FILE DELTA MODE '" + fdmDeltaMode + "' is invalid");
                }
            }

            boolean debug = false;
            String dbgMode = "";
            if (aArgs.length > 5)
            {
                // Debug turns on only for "DEBUG" or "Y" in any letter case; "NO-DEBUG", any other
                // value or a missing argument leaves it off.
                dbgMode = aArgs[5].toUpperCase();
            }
            else
            {
                dbgMode = "NO-DEBUG";
            }
            if ("DEBUG".equals(dbgMode))
            {
                debug = true;
            }
            else if ("Y".equals(dbgMode))
            {
                debug = true;
            }

            utility.runBackup(appDir, settingDir, bsetName, bkTypeUp, fdmDeltaModeUp, debug);
        }
        catch (Throwable e)
        {
            // In GUI mode only the message is shown, so a Throwable with a null message gives an
            // empty-looking dialog; on the console the full stack trace is printed.
            String msg = e.getMessage();
            if (guiMode)
            {
                JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
            }
            else
            {
                e.printStackTrace();
            }
        } finally {
                // This block runs after both success and failure, but only when a VMware set was
                // found; it then exits with status 0 whatever the outcome.
                if (((utility.backupSet != null) && "VMware Virtualization".equals(utility.backupSet.getType())))  {
                    SignalGate signalGate = new SignalGate();

                    // Wait for maximum 10 secs before System.exit() the main thread
                    signalGate.awaitSignal(10000L);

                    System.exit(0);
                }
            
        }
    }

    /**
     * Convenience form with an empty delta mode and debug off. It catches every Throwable and
     * prints only its message to standard error, so callers see no exception.
     */
    public void runBackup(String appDir, String settingDir, String bsetName, String bkType)
    {
        try
        {
            runBackup(appDir, settingDir, bsetName, bkType, "", false);
        }
        catch (Throwable e)
        {
            String msg = e.getMessage();
            System.err.println(msg);
        }
    }

    /**
     * Builds the context from the two directories and sets the resource language from the user
     * profile before the run, so messages from BackupContext.getResources(), such as the host
     * confirmation dialog, use that language.
     */
    public void runBackup(String appDir,
                          String settingDir,
                          String aBackupSetName,
                          String aBackupType,
                          String aInFileDeltaMode,
                          boolean debug)
        throws
        LotusExpt,
        MSClusterExpt,
        MSExchangeExpt,
        MSVMExpt,
        SQLServerExpt.SQLServerNotInstalled,
        SQLServerExpt.UnableToLoadLibrary,
        SystemStateExpt.SystemStateNotAvailable,
        BackupException, BackupException2, ShadowProtectNotAvailableException,
        AcbNotSupportedException,
        AddOnModulesExceededException,
        ClientTypeException,
        PasswordIncorrectException,
        ServerStoppedException,
        UserLockedException,
        UserNotExistException,
        UserQuotaExceededException,
        UserSuspendedException,
        IOException,
        InterruptedException,
        SQLException,
        ParserConfigurationException,
        SAXException
    {
        BackupContext context = new BackupContext(appDir, settingDir);
        ObcRes.setLanguage(context.getUserProfile().getLanguage());
        runBackupJob(context, aBackupSetName, aBackupType, aInFileDeltaMode, debug);
    }

    private static void printUsage()
    {
        System.out.println();
        System.out.println("Usage: RunBackupSet APP_HOME [BACKUP_SET [BACKUP_TYPE [SETTING_HOME [DELTA_MODE [DEBUG_MODE]]]]]");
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
        System.out.println("                 For Microsoft Exchange 2010,");
        System.out.println("                 DATABASE:     Full database backup");
        System.out.println("                 DIFFERENTIAL: Differential database backup");
        System.out.println("                 LOG:          Incremental database backup");
        System.out.println("                 COPY:         Copy database backup");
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

    static boolean isScheduled()
    {
        // Returns the flag fixed at class load; it does not depend on any instance or run.
        return scheduled;
    }

    static Locale getLocale(RunBackupSet utility)
    {
        // Returns the default locale until runBackupJob has run on this instance, then the
        // profile-derived one.
        return utility.locale;
    }

    static boolean getSessionFlag(RunBackupSet utility)
    {
        // Returns true until runBackupJob copies the session option into this instance.
        return utility.sessionFlag;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at run time, so the original throwable propagates unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(e)" so the compiler
        // treats that branch as ending.
        throw (T) thrown;
    }
}
