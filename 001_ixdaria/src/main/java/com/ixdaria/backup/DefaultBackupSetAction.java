/*
 * Sends a get-default-backup-set request with the session's stored user id and password, and hands
 * the reply stream to a BackupSetProfileHandler that keeps the parsed result. The handler is
 * created once in the constructor and reused by every fetch. run() wraps fetchDefaultBackupSet and
 * prints failures instead of throwing them. getProfile() calls run() and then returns the handler,
 * so each getProfile call sends the request again.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.CoreSettings;
import com.ixdaria.obc.core.IOUtil;
import com.ixdaria.obc.core.JobContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DefaultBackupSetAction extends BackupCommand {
    private BackupSetProfileHandler profileHandler;

    /**
     * Read once when the class loads; when true, the reply is also spooled to a file in the
     * working directory before it is parsed.
     */
    public static final boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.action.GetDefaultBackupSetSettingCmd.debug"));

    /**
     * Constructs a <tt>DefaultBackupSetAction</tt> for the given session.
     * 
     * @param session
     *            the session the request is sent for
     */
    public DefaultBackupSetAction(JobContext session) {
        super(session);
        this.profileHandler = new BackupSetProfileHandler(session);
    }

    /**
     * Executes the command represented by this object, printing any error to standard error.
     */
    public void run() {
        try {
            fetchDefaultBackupSet();
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Throws ConfigException when the session is not authenticated and neither the anonymous nor
     * the offline flag is set. Synchronized because all calls on one instance parse into the same
     * shared handler.
     */
    public synchronized void fetchDefaultBackupSet() throws ConfigException, IOException {
        if (!jobContext.isAuthenticated() && !DatabaseLogLabel.ALLOW_ANONYMOUS && !DatabaseLogLabel.ALLOW_OFFLINE) {
            throw new ConfigException();
        }

        ConfigurationFile config = jobContext.getConfiguration();
        String userId = config.getUserId();
        String password = config.getPassword();

        GetDefaultBackupSetRequest request = new GetDefaultBackupSetRequest(jobContext, userId, password);
        CoreSettings.logInfo("GetDefaultBackupSet", "Login: " + userId);
        InputStream req = null;
        try {
            req = request.send();
            if (DEBUG) {
                // The whole reply is copied to the file and the original stream is closed, then
                // req is reopened on the file so the parser still reads the full reply and the
                // finally block closes the file stream.
                File debugFile = new File("DefaultBkupsetProfile.xml");
                System.out.println("Spool DefaultBkupsetProfile xml: " + debugFile.getAbsolutePath());
                IOUtil.writeToFile(req, debugFile.getAbsolutePath());
                req.close();
                req = new FileInputStream(debugFile); // Reset inputstream
            }

            profileHandler.parse(req, jobContext); // Parse and handle the reply
        } catch (Throwable t) {
            // The failure is printed, then IOException and ConfigException are rethrown as they
            // are and anything else is wrapped in an IOException, so callers only see the two
            // declared types.
            t.printStackTrace();
            if (t instanceof IOException) {
                throw (IOException) t;
            }
            if (t instanceof ConfigException) {
                throw (ConfigException) t;
            }
            throw new IOException(t);
        } finally {
            if (req != null) {
                req.close();
            }
        }
    }

    public BackupSetProfileHandler getProfile() {
        // run() swallows exceptions, so after a failed fetch the returned handler holds whatever
        // an earlier parse left, if anything.
        run();
        return this.profileHandler;
    }
}
