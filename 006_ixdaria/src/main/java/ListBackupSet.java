/*
 * Fetches the account profile from the backup server and prints the name and ID of every backup
 * set in it, one line each. main validates the home directories, builds an AppContext, and the
 * constructor runs the inherited initProfile before listBackupSets is called. listBackupSets reads
 * the server and encoded password from that context, so initialisation has to come first. The
 * parsed profile is also stored back on the context. The process exits with 0 on success and -1 on
 * any error.
 */
import com.ixdaria.backup.ObcCmdException;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.ProfileRequestException;
import com.ixdaria.backup.ProfileResponseException;
import com.ixdaria.backup.ProfileParseException;
import com.ixdaria.backup.ServerAccessException;
import com.ixdaria.backup.AccountAccessException;
import com.ixdaria.backup.NoSuchUserException;
import com.ixdaria.backup.AccountStateException;
import com.ixdaria.backup.ServerStateException;
import com.ixdaria.backup.BackupSetConnection;
import com.ixdaria.backup.ProfileData;
import com.ixdaria.backup.GetProfileCmd;
import com.ixdaria.obc.core.AppContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ListBackupSet extends ToolBase
{
    /**
     * Context passed in by main; it supplies the connection settings and receives the parsed
     * profile.
     */
    private AppContext profile;

    /**
     * Constructor
     */
    public ListBackupSet(AppContext profile)
    {
        this.profile = profile;
        // Initialisation runs here so the object is ready once constructed; a failure is only
        // printed, not thrown, so construction always succeeds.
        loadProfile();
    }

    public void loadProfile()
    {
        try
        {
            initProfile(this.profile);
        }
        catch (Exception e)
        {
            System.out.println("Unable to get Profile, Reason =" + e.getMessage());
        }
    }

    public void listBackupSets() throws ObcCmdException, ProfileRequestException, ProfileResponseException, ProfileParseException, ServerAccessException, AccountAccessException, NoSuchUserException, AccountStateException, ServerStateException, IOException
    {
        BackupSetConnection cfg = profile.getBackupSetConnection();
        String backupServer = cfg.getBackupServer();
        String encodedPassword = cfg.getEncodedPassword();

        // Get profile
        GetProfileCmd cmd = new GetProfileCmd(profile, backupServer, encodedPassword);
        // Returns the raw profile stream from the server, which ProfileData parses below.
        InputStream profileStream = cmd.execute();

        try
        {
            // Create profile data object with the received profile data stream
            ProfileData profileData = new ProfileData(profile, profileStream);
            profile.setProfileData(profileData);
            // A removed account returns early, so nothing is printed and main still exits with 0.
            if (profileData.getStatus().equals("USER-REMOVED")) return;
            ArrayList list = profileData.getBackupSets();
            for (int i = 0; i < list.size(); ++i)
            {
                // The list is untyped, so each element is cast; any other element type would throw
                // ClassCastException.
                BackupSet sourceSet = (BackupSet) list.get(i);
                String id = sourceSet.getSessionId();
                String name = sourceSet.getLabel();
                System.out.println("BackupSet Name= "+name + ", ID= " +id);
            }
        }
        catch (ObcCmdException e)
        {
            e.printStackTrace();
            // Rethrown after printing so main's handler still logs the arguments and exits with
            // -1.
            throw e;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }

    }

    public static void main(String[] args)
    {
        String methodName = "[ListBackupSet.main] ";

        try
        {
            String appHome   = "";
            // OBM_HOME is required; without it the usage line is printed and the process exits
            // with -1.
            if (args.length == 0)
            {
                System.err.println("Usage: java ListBackupSet [OBM_HOME] [SETTING_HOME]");
                System.exit(-1);
                return;
            }
            if (args.length > 0)
            {
                appHome = args[0];
                File dir = new File(appHome);
                if (!(dir.exists() && dir.isDirectory()))
                {
                    String errMsg = methodName + "OBM_HOME '" + dir.getAbsolutePath() + "' does not exist.";
                    throw new Exception(errMsg);
                }
            }
            // SETTING_HOME is optional and an empty string counts as absent: 'java ListBackupSet
            // /opt/obm ""' gives null here, so the directory check below is skipped.
            String settingHome = (args.length > 1 && !"".equals(args[1])? args[1] : null);
            if ("".equals(settingHome) || settingHome != null)
            {
                File dir = new File(settingHome);
                if (!(dir.exists() && dir.isDirectory()))
                {
                    String errMsg = methodName + "SETTING_HOME '" + dir.getAbsolutePath() + "' does not exist.";
                    throw new Exception(errMsg);
                }
            }

            AppContext profile = new AppContext(appHome, settingHome);
            ListBackupSet cmd = new ListBackupSet(profile);
            cmd.listBackupSets();
            System.exit(0);
        }
        catch(Exception e)
        {
            ListBackupSet.logArguments("[ListBackupSet.main]", args);
            e.printStackTrace(System.err);

            System.exit(-1);
        }
    }

}
