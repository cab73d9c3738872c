/*
 * Fetches the server's default backup set settings with the connection's stored credentials and
 * loads them into one BackupSetSettings holder kept for the instance's lifetime. fetchSettings
 * runs the server command, optionally spools the raw reply to a local file, then parses a fresh
 * reply into the holder. run and getSettings wrap it and only print failures. fetchSettings is
 * synchronized, so concurrent refreshes of the shared holder run one at a time.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;
import com.ixdaria.obc.core.DebugDump;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 *
 * <b>Load server's default backup set setting and hold it in memory.</b>
 *
 */
public class DefaultBackupSetLoader extends BaseBackupTask
{
    private BackupSetSettings settingsHolder;

    /**
     * Read once at class load, so changing the system property later has no effect; debug is true
     * only for the text true in any letter case.
     */
    final static private String debugProperty = System.getProperty("com.ixdaria.obc.core.action.GetDefaultBackupSetSettingCmd.debug");

    public final static boolean debug = "true".equalsIgnoreCase(debugProperty);

    public DefaultBackupSetLoader(AppContext cntx)
    {
        super(cntx);
        settingsHolder = new BackupSetSettings(cntx);
    }

    public void run()
    {
        try
        {
            fetchSettings();
        }
        catch (Exception ex)
        {
            ex.printStackTrace(System.err);
        }
    }

    public synchronized void fetchSettings() throws NotLoggedInException, IOException
    {
        if (!(context.isLoggedIn() || AppConfig.IS_WINDOWS || AppConfig.IS_MAC))
            throw new NotLoggedInException();

        BackupSetConnection backupSetConnection = context.getConnection();

        String username = backupSetConnection.getUsername();
        String password = backupSetConnection.getPassword();

        GetDefaultBackupSetCmd getDefBkupsetSettCmd = new GetDefaultBackupSetCmd(context, username, password);

        AppLog.log("GetDefaultBackupSet", "Login: " + username);

        InputStream defBkupsetSettInputStream = null;
        try
        {
            defBkupsetSettInputStream = getDefBkupsetSettCmd.execute();

            if (debug)
            {
                File tgtFile = new File("DefaultBkupsetProfile.xml");
                System.out.println("Spool DefaultBkupsetProfile xml: " + tgtFile.getAbsolutePath());
                DebugDump.spool(defBkupsetSettInputStream, tgtFile.getAbsolutePath());
                // The spooled stream has been consumed, so it is closed and the command executed
                // again to get an unread stream for parsing.
                defBkupsetSettInputStream.close();

                defBkupsetSettInputStream = getDefBkupsetSettCmd.execute();
            }

            settingsHolder.load(defBkupsetSettInputStream, context);

        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            // IOExceptions pass through unchanged; any other failure, errors included, is wrapped
            // so callers only see the declared IOException.
            if (ex instanceof IOException)
                throw (IOException) ex;
            throw new IOException(ex);
        }
        finally
        {
            if (defBkupsetSettInputStream != null)
                defBkupsetSettInputStream.close();
        }
    }

    public BackupSetSettings getSettings()
    {
        // run prints and swallows failures, so the holder comes back even when the refresh failed.
        run();
        return settingsHolder;
    }
}
