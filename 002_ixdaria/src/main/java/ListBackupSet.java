/*
 * Command-line tool that prints every backup set in the account. main validates the optional
 * APP_HOME and SETTING_HOME arguments and builds a BackupContext. The constructor loads the
 * profile once, and listBackupSets then sends a GetProfileRequest with the profile's login name
 * and password. The reply is parsed with CdpUtil, stored back into the same profile, and each
 * backup set's name and ID is printed. A reply whose status is "USER-REMOVED" ends the listing
 * with no output.
 */
import com.ixdaria.encryptedio.BackupException;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.ClientCredentials;
import com.ixdaria.encryptedio.CdpUtil;
import com.ixdaria.encryptedio.GetProfileRequest;
import com.ixdaria.encryptedio.AddOnModulesExceededException;
import com.ixdaria.encryptedio.ClientTypeException;
import com.ixdaria.encryptedio.PasswordIncorrectException;
import com.ixdaria.encryptedio.ServerStoppedException;
import com.ixdaria.encryptedio.UserLockedException;
import com.ixdaria.encryptedio.UserNotExistException;
import com.ixdaria.encryptedio.UserQuotaExceededException;
import com.ixdaria.encryptedio.UserSuspendedException;
import com.ixdaria.obc.core.BackupContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The list backup set "command"
 *
 */
public class ListBackupSet extends BackupSetUtils
{

    private BackupContext profile = null; // profile of the backup client.

    /**
     * Constructor of list backup set command
     *
     * @param aProfile The backup client profile
     */
    public ListBackupSet(BackupContext aProfile)
    {
        // The profile is shared with loadProfile and listBackupSets, which both read and update
        // this one object.
        profile = aProfile;
        
        loadProfile();
    }

    /**
     * Load profile of backup client.
     */
    public void loadProfile()
    {
        try
        {
            // Failures are reduced to a message on standard output, so construction always
            // completes and listBackupSets still runs.
            fetchProfileWithRetry(profile);
        }
        catch(Exception e)
        {
            System.out.println("Unable to get Profile, Reason =" + e.getMessage());
        }
    }

    /**
     * Perform list backup set command
     */
    public void listBackupSets() throws BackupException,
        AddOnModulesExceededException, ClientTypeException,
        PasswordIncorrectException, ServerStoppedException,
        UserLockedException, UserNotExistException,
        UserQuotaExceededException, UserSuspendedException, IOException
    {
        // Credentials are read from the profile at call time, after any change loadProfile made to
        // it.
        ClientCredentials cc = profile.getCredentials();
        String loginName = cc.getLoginName();
        String password  = cc.getPassword();

        // The stream is opened outside the try block, so if send throws there is nothing to close;
        // once it returns, the finally block always closes it.
        InputStream in = new GetProfileRequest(profile, loginName, password).send();
        try
        {
            CdpUtil cdp = new CdpUtil(profile, in);
            // The profile is updated before the status check, so it takes in the reply even when
            // the user has been removed.
            profile.updateProfile(cdp);

            // A removed user returns normally with nothing printed, and main still exits with 0.
            if( cdp.getStatus().equals("USER-REMOVED") )
                return;
            ArrayList bSet = cdp.getBackupSets();// BackupSet List
            BackupSet tBackupSet;
            String bSetName;
            String bSetID;
            for(int i = 0; i < bSet.size(); i++)
            {
                tBackupSet = (BackupSet)bSet.get(i);
                bSetID     = tBackupSet.getId();
                bSetName   = tBackupSet.getName();
                // Example output line: "BackupSet Name= Daily, ID= 1234".
                System.out.println("BackupSet Name= " + bSetName + ", ID= " + bSetID);
            }       
        }
        catch(BackupException be)
        {
            // Only BackupException and IOException are printed here before rethrowing; other
            // exceptions pass up untouched and main prints them.
            be.printStackTrace();
            throw be;
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
            throw ioe;
        }
        finally
        {
            in.close();
        }
    }

    public static void main(String[] args)
    {
        final String METHOD_NAME = "[ListBackupSet.main] ";
        try
        {
            // Lower-casing means any capitalisation of "-help" works, but only as the single
            // argument.
            if( args.length == 1 && "-help".equals(args[0].toLowerCase()) )
            {
                printUsage();
                System.exit(0);
            }
            String APP_HOME = "";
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

            // Unlike the other list commands there is no backup set argument, so SETTING_HOME is
            // the second argument.
            String SETTING_HOME = (args.length > 1) ? args[1] : "";
            if( !"".equals(SETTING_HOME) )
            {
                File userProfileHome = new File(SETTING_HOME);
                if( !userProfileHome.isDirectory() )
                    throw new Exception(METHOD_NAME + " The specified user settings location (SETTING_HOME) '"
                                        + userProfileHome.getAbsolutePath() + "' does not exist.");
            }

            BackupContext profile = new BackupContext(APP_HOME, SETTING_HOME);
            new ListBackupSet(profile).listBackupSets();
        }
        catch(Exception e)
        {
            // Both the argument dump and the stack trace go out before the process ends with -1.
            printArgs("[ListBackupSet.main]", args);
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
        System.out.println("Usage: ListBackupSet [APP_HOME [SETTING_HOME]]");
        System.out.println("   or: ListBackupSet -help");
        System.out.println("List all backup sets under your account.");
        System.out.println("In the -help form, display this help and exit.");
        System.out.println();
        System.out.println("  APP_HOME       specify the DIRECTORY of application installation location");
        System.out.println("  SETTING_HOME   specify the DIRECTORY of user settings location");
        System.out.println("                 (e.g., the default location is C:\\Users\\%USERNAME%\\.obm)");
    }
}
