/*
 * Command-line tool that prints the backup jobs recorded under one backup set. main checks the
 * arguments, builds a BackupContext and hands it to a ListBackupJob, whose constructor loads the
 * profile before listBackupJobs runs. listBackupJobs prepares that same profile, resolves the
 * named backup set, and prints its name and ID. It then asks RestoreListCmd for the set's
 * NameItems and prints the key of every job-time pair for each one. main exits with 0 on success
 * and with -1 after printing the arguments and stack trace on any exception.
 */
import com.ixdaria.encryptedio.BackupException;
import com.ixdaria.encryptedio.ProfileSetup;
import com.ixdaria.encryptedio.RestoreListCmd;
import com.ixdaria.encryptedio.RestoreListException;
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
import com.ixdaria.encryptedio.NameVector;
import com.ixdaria.encryptedio.NameItem;
import com.ixdaria.encryptedio.StringPair;
import com.ixdaria.encryptedio.StringPairVector;
import com.ixdaria.obc.core.BackupContext;

import java.io.File;
import java.io.IOException;

public class ListBackupJob extends BackupSetUtils
{
    private BackupContext profile      = null; // profile of the backup client.
    private String        backupSetName = ""; // backup set name or ID.

    /**
     * Loads the profile straight away, so building the object already contacts whatever
     * fetchProfileWithRetry uses; a failed load does not stop construction.
     */
    public ListBackupJob(BackupContext aProfile, String aBackupSetName)
    {
        profile       = aProfile;
        backupSetName = aBackupSetName;

        loadProfile();
    }

    /**
     * Load profile of backup client.
     */
    public void loadProfile()
    {
        try
        {
            // Any exception is caught and only its message goes to standard output, so a failed
            // load surfaces later, if at all, when listBackupJobs uses the profile.
            fetchProfileWithRetry(profile);
        }
        catch(Exception e)
        {
            System.out.println("Unable to get Profile, Reason =" + e.getMessage());
        }
    }

    public void listBackupJobs() throws BackupException, RestoreListException, AcbNotSupportedException,
        AddOnModulesExceededException, ClientTypeException, PasswordIncorrectException, ServerStoppedException,
        UserLockedException, UserNotExistException, UserQuotaExceededException, UserSuspendedException, IOException
    {
        // Runs before the backup set lookup; every later call in this method reads this same
        // profile object.
        new ProfileSetup(profile).prepare();

        BackupSet backupSet = findBackupSet(profile, backupSetName);

        // Header line in the form name followed by the ID in square brackets, for example "Daily
        // [1234]".
        System.out.println(backupSet.getName() + " [" + backupSet.getId() + ']');

        NameVector nv = RestoreListCmd.findBackupSet(profile, backupSet.getId());
        // An empty NameVector leaves the header as the only output; each item's name is passed as
        // the third argument of listBackupJobTimes.
        for(int i = 0; i < nv.size(); ++i)
        {
            NameItem ni = (NameItem)nv.get(i);

            StringPairVector spv = RestoreListCmd.listBackupJobTimes(profile, backupSet.getId(), ni.getName());
            for(int j = 0; j < spv.size(); ++j)
            {
                StringPair sp = (StringPair)spv.get(j);
                // Only the key of each pair is printed; the pair's value is ignored.
                System.out.println(sp.getKey());
            }
        }
    }

    public static void main(String[] args)
    {
        final String METHOD_NAME = "[ListBackupJob.main]";

        try
        {
            // Lower-casing lets "-HELP" or "-Help" match too, but only when it is the sole
            // argument; with more arguments it would be taken as APP_HOME.
            if( args.length == 1 && "-help".equals(args[0].toLowerCase()) )
            {
                printUsage();
                System.exit(0);
            }

            String APP_HOME = "";
            // The first argument must name an existing directory; with no arguments at all the
            // parent directory ".." is used without a check.
            if( args.length > 0 )
            {
                APP_HOME = args[0];
                File localHome = new File(APP_HOME);
                if( !localHome.isDirectory() )
                    throw new Exception(METHOD_NAME + " The specified application installation location (APP_HOME) '"
                                        + localHome.getAbsolutePath() + "' does not exist.");
            }
            else
            {
                APP_HOME = ".."; // default to the parent directory
            }
            // Arguments are positional, so a SETTING_HOME can only be given after a BACKUP_SET; a
            // missing name becomes "".
            String backupSetName = (args.length > 1) ? args[1] : "";

            // An empty SETTING_HOME skips the directory check and is passed to BackupContext as
            // "".
            String SETTING_HOME = (args.length > 2) ? args[2] : "";
            if( !"".equals(SETTING_HOME) )
            {
                File userProfileHome = new File(SETTING_HOME);
                if( !userProfileHome.isDirectory() )
                    throw new Exception(METHOD_NAME + " The specified user settings location (SETTING_HOME) '"
                                        + userProfileHome.getAbsolutePath() + "' does not exist.");
            }

            BackupContext profile = new BackupContext(APP_HOME, SETTING_HOME);
            new ListBackupJob(profile, backupSetName).listBackupJobs();
        }
        catch(Exception e)
        {
            // Any failure in the try block ends here, so the process exit code is -1 for errors
            // and 0 otherwise.
            printArgs(METHOD_NAME, args);
            e.printStackTrace(System.err);
            System.exit(-1);
        }
        System.exit(0);
    }

    /**
     * print command usage
     */
    private static void printUsage()
    {
        System.out.println();
        System.out.println("Usage: ListBackupJob APP_HOME [BACKUP_SET [SETTING_HOME]]");
        System.out.println("   or: ListBackupJob -help");
        System.out.println("List all backup jobs which ran under BACKUP_SET.");
        System.out.println("In the -help form, display this help and exit.");
        System.out.println();
        System.out.println("  APP_HOME       specify the DIRECTORY of application installation location");
        System.out.println("  BACKUP_SET     specify the BACKUP SET NAME, or ID");
        System.out.println("  SETTING_HOME   specify the DIRECTORY of user settings location");
        System.out.println("                 (e.g., the default location is C:\\Users\\%USERNAME%\\.obm)");
    }
}
