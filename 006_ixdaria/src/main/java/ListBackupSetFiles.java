/*
 * Prints the file listing of one named backup set. main checks APP_HOME and the optional
 * SETTING_HOME, initialises the profile through the inherited initProfile and looks the set up by
 * name with findBackupSet. printBackupSetFile then asks the server for the set's file list with
 * ListFilesCmd and copies the response bytes to standard output. Any failure, including an unknown
 * set name, logs the arguments and exits with -1.
 */
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.WrappedInputStream;
import com.ixdaria.backup.BackupOptions2;
import com.ixdaria.backup.BackupBlock;
import com.ixdaria.backup.ListFilesCmd;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.BackupSetConnection;
import com.ixdaria.obc.core.AppContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ListBackupSetFiles extends ToolBase
{

    public static void main(String[] args)
    {
        String methodName = "[ListBackupSetFiles.main] ";

        try
        {
            // APP_HOME and BACKUP-SET are required; SETTING_HOME is optional.
            if (args.length < 2)
            {
                System.err.println("Usage: java ListBackupSetFiles [APP_HOME] [BACKUP-SET] [SETTING_HOME]");
                System.exit(-1);
                return;
            }
            String appHome = args[0];
            File dir = new File(appHome);
            if (!(dir.exists() && dir.isDirectory()))
            {
                String errMsg = methodName + "APP_HOME '" + dir.getAbsolutePath() + "' does not exist.";
                throw new Exception(errMsg);
            }

            String backupSetName = args[1];
            // An empty third argument is treated like a missing one and gives null, so only a
            // non-empty SETTING_HOME has to exist as a directory.
            String settingHome = (args.length > 2 && !"".equals(args[2])? args[2] : null);
            if ("".equals(settingHome) || settingHome != null)
            {
                File settingDir = new File(settingHome);
                if (!(settingDir.exists() && settingDir.isDirectory()))
                {
                    String errMsg = methodName + "SETTING_HOME '" + settingDir.getAbsolutePath() + "' does not exist.";
                    throw new Exception(errMsg);
                }
            }

            AppContext profile = new AppContext(appHome, settingHome);
            // Initialised before the lookup and before printBackupSetFile reads its connection
            // settings from the same context.
            initProfile(profile);
            BackupSet bakSet = findBackupSet(profile, backupSetName);
            if (bakSet == null)
            {
                String errMsg = methodName + "Backup set '" + backupSetName + "' does not exist.";
                throw new Exception(errMsg);
            }
            printBackupSetFile(profile, bakSet);
            System.exit(0);
        }
        catch (Exception e)
        {
            ListBackupSetFiles.logArguments(methodName, args);
            System.err.println(LogUtil.getPrefix() + methodName + e.getMessage());
            e.printStackTrace(System.err);

            System.exit(-1);
        }

    }
    private static void printBackupSetFile(AppContext profile, BackupSet bakSet) throws IOException
    {
        BackupSetConnection cfg = profile.getBackupSetConnection();
        String backupServer = cfg.getBackupServer();
        String encodedPassword = cfg.getEncodedPassword();
        
        BackupOptions2 backupOptions = new BackupOptions2();
        // The set is addressed by its session ID, not by the name given on the command line.
        String clientKey = getClientKey();
        BackupBlock backupBlock = new ListFilesCmd(
                backupServer, encodedPassword, bakSet.getSessionId(), clientKey, backupOptions.getOptions(), profile);
        InputStream is = new WrappedInputStream(backupBlock.execute());
        
        try
        {
            int buffer_len = 8192;
            byte buffer[] = new byte[buffer_len];
            int bytes_read = -1;        
            // Copies the response unchanged in 8192-byte chunks until end of stream, so the output
            // is exactly the bytes the server sends.
            while ((bytes_read = is.read(buffer)) != -1)
            {
                System.out.write(buffer, 0, bytes_read);
            }
        }
        finally
        {
            // Closing in finally releases the stream even when a read or write fails.
            is.close();
        }
    }
    
}
