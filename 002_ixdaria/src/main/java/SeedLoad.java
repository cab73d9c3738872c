/*
 * Command-line tool that runs a backup of one set into a given output directory instead of a
 * normal run. main checks at least three positional arguments (install directory, set name, output
 * directory) plus an optional backup type and settings directory, then calls runSeedLoad with a
 * new BackupContext. runSeedLoad fetches the profile, finds the set, attaches a shared console
 * listener to a fresh event and builds a per-type backup object that receives the output
 * directory. The process always ends through System.exit: 0 on success, -1 on a usage error or any
 * thrown failure.
 */
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupRequestTask;
import com.ixdaria.encryptedio.FileBackupTask;
import com.ixdaria.encryptedio.SystemStateBackupTask;
import com.ixdaria.encryptedio.FileBackupSet;
import com.ixdaria.encryptedio.BackupException;
import com.ixdaria.encryptedio.LotusBackupSet;
import com.ixdaria.encryptedio.LotusMailBackupSet;
import com.ixdaria.encryptedio.FileSystemBackupSet;
import com.ixdaria.encryptedio.ExchangeBackupSet;
import com.ixdaria.encryptedio.SqlServerBackupSet;
import com.ixdaria.encryptedio.SystemStateBackupSet;
import com.ixdaria.encryptedio.ApplicationBackupSet;
import com.ixdaria.encryptedio.DatabaseBackupSet;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.AcbNotSupportedException;
import com.ixdaria.encryptedio.AddOnModulesExceededException;
import com.ixdaria.encryptedio.ClientTypeException;
import com.ixdaria.encryptedio.PasswordIncorrectException;
import com.ixdaria.encryptedio.ServerStoppedException;
import com.ixdaria.encryptedio.UserLockedException;
import com.ixdaria.encryptedio.UserNotExistException;
import com.ixdaria.encryptedio.UserQuotaExceededException;
import com.ixdaria.encryptedio.UserSuspendedException;

import java.io.File;
import java.io.IOException;
import java.util.EventListener;

/**
 * <b>SeedLoad</b>
 * <p/>
 * Seed loads a backup set into an output directory.
 */
public class SeedLoad
    extends BackupSetUtils
{
    /**
     * One static listener shared by every call; runSeedLoad attaches it to each new event and
     * detaches it in its finally block.
     */
    private static EventListener listener = new ConsoleEventListener();

    /**
     * The lookup happens before the listener is attached, so a failed lookup propagates without an
     * event ever being created.
     */
    private static void runSeedLoad(BackupContext aContext, String aBackupSetName, String aBackupTo, String aBackupType)
        throws
        BackupException,
        AcbNotSupportedException,
        AddOnModulesExceededException,
        ClientTypeException,
        PasswordIncorrectException,
        ServerStoppedException,
        UserLockedException,
        UserNotExistException,
        UserQuotaExceededException,
        UserSuspendedException,
        IOException
    {
        fetchProfileWithRetry(aContext);

        // Get the BackupSet object corresponding to the given backup set name.
        BackupSet backupSet = findBackupSet(aContext, aBackupSetName);

        BackupSetEvent event = new BackupSetEvent();
        event.addListener(listener);

        try
        {
            BackupRequestTask.enableBackupPrivilege2(backupSet, event);

            // The timestamp is the run name given to whichever backup object is chosen below.
            String timestamp = currentTimestamp();

            // Chooses a backup class by the set's type string; each type-specific class receives
            // the backup type and the output directory. For example, a "MySQL" set runs
            // ApplicationBackupSet with both.
            if ("Microsoft SQL Server".equals(backupSet.getType()))
            {
                new SqlServerBackupSet(aContext, backupSet.getId(), timestamp, aBackupType, aBackupTo, event).run();
            }
            else if ("Microsoft Exchange Server".equals(backupSet.getType()))
            {
                new ExchangeBackupSet(aContext, backupSet.getId(), timestamp, aBackupType, aBackupTo, event).run();
            }
            else if ("Oracle Database Server".equals(backupSet.getType()))
            {
                new DatabaseBackupSet(aContext, backupSet.getId(), timestamp, aBackupType, aBackupTo, event).run();
            }
            else if ("Lotus Notes".equals(backupSet.getType()))
            {
                new LotusMailBackupSet(aContext, backupSet.getId(), timestamp, aBackupType, aBackupTo, event).run();
            }
            else if ("Lotus Domino".equals(backupSet.getType()))
            {
                new LotusBackupSet(aContext, backupSet.getId(), timestamp, aBackupType, aBackupTo, event).run();
            }
            else
            if ("MySQL".equals(backupSet.getType()))
            {
                new ApplicationBackupSet(aContext, backupSet.getId(), timestamp, aBackupType, aBackupTo, event).run();
            }
            else if ("System State".equals(backupSet.getType()))
            {
                new SystemStateBackupTask(aContext, backupSet.getId(), timestamp, aBackupType, aBackupTo, event).run();
            }
            else if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
            {
                new FileSystemBackupSet(aContext, backupSet.getId(), timestamp, aBackupType, aBackupTo, event).run();
            }

            else if ("Microsoft Windows System Backup".equals(backupSet.getType()))
            {
                new SystemStateBackupSet(aContext, backupSet.getId(), timestamp, aBackupType, aBackupTo, event).run();
            }

            else if ("ShadowProtect Bare Metal".equals(backupSet.getType()))
            {
                new FileBackupTask(aContext, backupSet.getId(), timestamp, aBackupType, aBackupTo, event).run();
            }

            else
            {
                // FILE sets and any type not listed above use FileBackupSet, which takes no backup
                // type, so BACKUP_TYPE has no effect for them.
                new FileBackupSet(aContext, backupSet.getId(), timestamp, aBackupTo, event).run();
            }
        }
        finally
        {
            // Detaches the shared listener even when a run throws, so later events from the same
            // static listener do not pile up on old events.
            event.removeListener(listener);
        }
    }

    public static void main(String aArgs[])
    {
        final String PREFIX = "[SeedLoad.main]";

        try
        {
            // System.exit never returns, so the usage and missing-operand branches end the process
            // inside the try, and the catch below is never reached for them.
            if (aArgs.length == 1 && "-help".equals(aArgs[0].toLowerCase()))
            {
                printUsage();
                System.exit(0);
            }

            // Fewer than three arguments is a usage error with status -1; only a lone "-help",
            // matched in any letter case, exits with 0.
            if (aArgs.length < 3)
            {
                System.out.println(PREFIX + " missing operand");
                printUsage();
                System.exit(-1);
            }

            // APP_HOME has no default here, unlike RunBackupSet, and must name an existing
            // directory.
            String appDir = aArgs[0];
            File fileObj = new File(appDir);
            if (! fileObj.isDirectory())
            {
                String msg = PREFIX +" The specified application installation location (APP_HOME) '" +
                    fileObj.getAbsolutePath() + "' does not exist.";
                throw new Exception(msg);
            }

            String bsetName = aArgs[1];
            // The output directory is passed on as given, without any existence check in this
            // method.
            String sBackupTo = aArgs[2];

            String bkType= "";
            if (aArgs.length > 3)
            {
                bkType = aArgs[3];
            }
            // Uppercased before the check and passed on uppercased. Unlike RunBackupSet, POWEROFF
            // and SKIP are rejected here; the empty string is allowed.
            String bkTypeUp = bkType.toUpperCase();
            if (! ("".equals(bkTypeUp) ||
                    "FILE".equals(bkTypeUp) ||
                    "DATABASE".equals(bkTypeUp) ||
                    "DIFFERENTIAL".equals(bkTypeUp) ||
                    "LOG".equals(bkTypeUp) ||
                    "COPY".equals(bkTypeUp))
               )
            {
                String msg = PREFIX +" The specified BACKUP TYPE '" +
                    bkType + "' is invalid";
                throw new Exception(msg);
            }

            // An empty or missing SETTING_HOME is passed to BackupContext as the empty string; a
            // non-empty one must be an existing directory.
            String settingDir = "";
            if (aArgs.length > 4)
            {
                settingDir = aArgs[4];
                if (! "".equals(settingDir))
                {
                    fileObj = new File(settingDir);
                    if (! fileObj.isDirectory())
                    {
                        String msg = PREFIX +" The specified user settings location (SETTING_HOME) '" +
                            fileObj.getAbsolutePath() + "' does not exist.";
                        throw new Exception(msg);
                    }
                }
            }

            runSeedLoad(new BackupContext(appDir, settingDir), bsetName, sBackupTo, bkTypeUp);
        }
        catch (Throwable e)
        {
            // On any failure the arguments are printed with the prefix before the stack trace, and
            // the process exits with -1.
            printArgs(PREFIX, aArgs);
            e.printStackTrace(System.err);
            System.exit(-1);
        }
        // Exits explicitly on success so the process ends even if other non-daemon threads are
        // still alive.
        System.exit(0);
    }

    private static void printUsage()
    {
        System.out.println();
        System.out.println("Usage: SeedLoad APP_HOME BACKUP_SET OUTPUT_DIR [BACKUP_TYPE [SETTING_HOME]]");
        System.out.println("   or: SeedLoad -help");
        System.out.println("Seed load the BACKUP_SET.");
        System.out.println("In the -help form, display this help and exit.");
        System.out.println();
        System.out.println("  APP_HOME       specify the DIRECTORY of application installation location");
        System.out.println("  BACKUP_SET     specify the BACKUP SET NAME, or ID");
        System.out.println("  OUTPUT_DIR     specify the DIRECTORY to backup files to");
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
    }
}
