/*
 * Starts one upload thread per account listed in an XML test configuration and waits for all of
 * them. main takes the home directory plus an optional config file name and setting directory.
 * uploadTestBlocks builds one shared BackupContext, finds and parses the config into a
 * ServerConfig, and gives each account's port, login, password and data path, with the config's
 * protocol and hostname and a timestamp, to an UploadBackupBlock run on its own named thread.
 */
import com.ixdaria.encryptedio.Account;
import com.ixdaria.encryptedio.ServerConfig;
import com.ixdaria.obc.core.BackupContext;

import java.io.File;
import java.util.ArrayList;

public class UploadTestData
    extends BackupSetUtils
{
    private static void uploadTestBlocks(String obmHome, String savedSettingHome, String testConfig)
        throws Exception
    {
        BackupContext backupContext = new BackupContext(obmHome, savedSettingHome);

        File f = new File(testConfig);
        // A config path that does not exist as given is resolved again under the home directory;
        // for example "test.xml" becomes the file test.xml inside the home directory.
        if (!f.exists())
        {
            // Check if it is in the obmHome
            f = new File(obmHome, testConfig);
        }

        if (!f.exists())
        {
            throw new Exception(testConfig + " does not exists!");
        }
        ServerConfig sConfig = new ServerConfig(f);
        sConfig.parse2();

        String protocol = sConfig.getProtocol();
        String hostname = sConfig.getHostname();

        ArrayList list = sConfig.getAccounts();

        // All threads share the one BackupContext; an empty account list starts no threads and the
        // method returns at once.
        Thread[] threads = new Thread[list.size()];

        for (int i = 0; i < list.size(); i++)
        {
            Account account = (Account) list.get(i);
            // currentTimestamp is called once per account, inside the loop, rather than once for
            // the whole run.
            UploadBackupBlock runnable = new UploadBackupBlock(protocol, hostname,
                account.getPort(), currentTimestamp(), account.getLoginName(), account.getPassword(), new File(account.getDataPath()), backupContext);
            Thread t = new Thread(runnable, "[Thread][Upload Block][" + account.getLoginName() + "]");
            threads[i] = t;
            t.start();
        }

        // Joining in start order blocks until every upload thread has ended; an exception thrown
        // inside a thread is not passed on by join to this method.
        for (int i = 0; i < threads.length; i++)
        {
            threads[i].join();

        }
    }

    /**
     * <p>Parameter:</p>
     *            <ul>
     *                <li>obmHome - OBM's home directory.</li>
     *                <li>settingHome - Setting's home directory.</li>
     *            </ul>
     */
    public static void main(String[] args)
    {
        try
        {
            if (args.length < 1)
            {
                System.err.println("Usage: java UploadTestData [OBM_HOME] [TEST_CONFIG_XML_FILE] [SETTING_HOME]");
                System.exit( -1);
            }
            else
            {
                String obmHome = args[0];

                // With only the home argument the config defaults to test.xml, looked up in the
                // working directory and then in the home directory.
                String testConfig = (args.length > 1) ? args[1] : "test.xml";
                String savedSettingHome = (args.length > 2) ? args[2] : null;

                uploadTestBlocks(obmHome, savedSettingHome, testConfig);
                System.exit(0);
            }
        }
        catch (Throwable e)
        {
            printArgs("[UploadTestData.main]", args);
            e.printStackTrace(System.err);
            System.exit( -1);
        }
    }
}
