/*
 * Command-line tool that streams the file list of one backup set to standard output. main
 * validates APP_HOME and SETTING_HOME, builds a BackupContext, fetches the profile and resolves
 * the backup set from the name or ID argument. listFiles sends a ListFilesRequest with the account
 * credentials, the set's ID, a timestamp job ID and the ID of a new BackupDestination. It wraps
 * the reply in a ChecksumInputStream and copies its bytes unchanged to System.out.
 */
import com.ixdaria.encryptedio.BackupDestination;
import com.ixdaria.encryptedio.ChecksumInputStream;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.ClientCredentials;
import com.ixdaria.obc.core.BackupContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The list backup set files "command"
 *
 */
public class ListBackupSetFiles extends BackupSetUtils
{
    /**
     * Perform list file under backup set command
     *
     * @param profile The backup client profile
     * @param backupSet The backup set
     * @throws java.io.IOException
     */
    private static void listFiles(BackupContext profile, BackupSet backupSet) throws IOException
    {
        ClientCredentials cc = profile.getCredentials();
        String loginName = cc.getLoginName();
        String password  = cc.getPassword();
        // A fresh BackupDestination is built for each call and only its ID is sent with the
        // request.
        BackupDestination backupDestination = new BackupDestination();
        // The job ID comes from currentTimestamp, so each run sends a new value.
        String sJobID = currentTimestamp();
        InputStream in = new com.ixdaria.obc.core.bset.rpc.ListFilesRequest(loginName, password, backupSet.getId(), sJobID,
                                                                          backupDestination.getId(), profile).send();

        try
        {
            in = new ChecksumInputStream(in); 
            
            // Raw bytes are copied without any character decoding, at most 8192 per read until
            // read returns -1; a 20000-byte reply takes at least three reads.
            byte[] tmp = new byte[1024 * 8];
            int r = 0;
            while((r = in.read(tmp)) != -1)
            {
                System.out.write(tmp, 0, r);
            }
        }
        finally
        {
            // Because in was reassigned to the wrapper, the wrapper is what gets closed here; if
            // wrapping throws, the original stream is closed instead.
            in.close();
        }
    }

    public static void main(String[] args)
    {
        final String METHOD_NAME = "[ListBackupSetFiles.main]";
        try
        {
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
                    throw new Exception(METHOD_NAME + " The specified application installation location (APP_HOME) '" + localHome.getAbsolutePath() + "' does not exist.");
            }
            else
            {
                APP_HOME = ".."; // default to the parent directory
            }
            // Arguments are positional, so a SETTING_HOME can only follow a BACKUP_SET; a missing
            // name becomes "".
            String backupSetName = (args.length > 1) ? args[1] : "";

            String SETTING_HOME = (args.length > 2) ? args[2] : "";
            if( !"".equals(SETTING_HOME) )
            {
                File userProfileHome = new File(SETTING_HOME);
                if( !userProfileHome.isDirectory() )
                    throw new Exception(METHOD_NAME + " The specified user settings location (SETTING_HOME) '" + userProfileHome.getAbsolutePath() + "' does not exist.");
            }

            BackupContext profile = new BackupContext(APP_HOME, SETTING_HOME);
            // Called directly rather than through a catching loadProfile, so a failure here goes
            // to the catch block and ends the process with -1.
            fetchProfileWithRetry(profile);
            listFiles(profile, findBackupSet(profile, backupSetName));
        }
        catch(Exception e)
        {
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
        System.out.println("Usage: ListBackupSetFiles APP_HOME [BACKUP_SET [SETTING_HOME]]");
        System.out.println("   or: ListBackupSetFiles -help");
        System.out.println("List all files in BACKUP_SET.");
        System.out.println("In the -help form, display this help and exit.");
        System.out.println();
        System.out.println("  APP_HOME       specify the DIRECTORY of application installation location");
        System.out.println("  BACKUP_SET     specify the BACKUP SET NAME, or ID");
        System.out.println("  SETTING_HOME   specify the DIRECTORY of user settings location");
        System.out.println("                 (e.g., the default location is C:\\Users\\%USERNAME%\\.obm)");
    }
}
