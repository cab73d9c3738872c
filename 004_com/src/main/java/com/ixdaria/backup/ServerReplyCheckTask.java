/*
 * Opens a reset-password URL for the target and checks the server's reply. Any reply other than
 * the OK reply becomes an IOException with a localized message, and when run as a task the failure
 * is only printed.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ServerReplyCheckTask extends BackupTask {
    private ObcConfig config;
    private String target;
    private ObcRes res;
    private boolean checked;

    public ServerReplyCheckTask(ObcConfig config, String target) {
        this.checked = false;
        this.config = config;
        this.target = target;
        this.res = ObcConfig.getRes();
    }

    public final void checkReply() throws IOException {
    	
        // The config is initialized before the URL is opened when it reports itself not yet
        // initialized.
        if(!this.config.isInitialized()) {
            ServerUtil.initialize(this.config, (String)null, (String)null);
        }

        InputStream is = (new ResetPasswordUrl(this.config, this.target)).openStream();

        String responseCheck;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            // Only the first line of the reply is compared, as exact text; an empty reply yields
            // null and counts as an error.
            responseCheck = br.readLine();
            if(!"<Reply><OK/></Reply>".equals(responseCheck)) {
                String errorMsg = this.res.getMessage("SERVER_ERR_CONNECT");
                // A no-such-user reply gets its own message, and every other reply gets the
                // generic connection error.
                if("<Reply><NO_SUCH_USER/></Reply>".equals(responseCheck)) {
                    errorMsg = this.res.getMessage("USER_NOT_EXIST");
                }

                throw new IOException(errorMsg);
            }
        } finally {
            // The stream is closed whether the reply passes or the check throws.
            is.close();
        }

    }

    public final void run() {
        try {
            // Every exception, the reply error included, is printed to standard error and not
            // rethrown.
            this.checkReply();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }

    }
}
