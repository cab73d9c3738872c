package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obx.cxp.RdrObc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Work as a backup task. Fetches server info.
 */
public class ServerInfoFetcher extends AbstractBackupTask {

    private AppContext context;

    private boolean fetched = false;

    private RdrObc rdrObc = null;

    /**
     * Construct an instance using an application context.
     * 
     * @param context the application context.
     */
    public ServerInfoFetcher(AppContext context) {
        this.context = context;
    }

    /**
     * Fetch server info.
     * 
     * @throws IOException if there is an I/O error.
     */
    public final void fetch() throws IOException {
        // Connects first when needed. Connection failures reach the caller as IOException.
        if (!context.isConnected()) {
            Connector.connect(context, null, null);
        }

        CheckNewTrialRequest newTrial = new CheckNewTrialRequest(context);
        InputStream in = newTrial.openResponse();
        try {
            // Only the first line is read. An exact plain OK reply marks the fetch as done without
            // changing the server record.
            String reply = new BufferedReader(new InputStreamReader(in)).readLine();
            if ("<Reply><OK/></Reply>".equals(reply)) {
                fetched = true;
            } else {
                // The reader has already consumed the first line, so a new response is opened and
                // RdrObc parses it from the start.
                in.close();
                in = newTrial.openResponse();
                try {
                    // The record is updated, and fetched set, only when RdrObc is non-null. Parse
                    // failures are printed and fetched stays false.
                    rdrObc = RdrObc.getNewInstance(in);
                    if (rdrObc != null) {
                        String protocol = rdrObc.getProtocol();
                        String host = rdrObc.getHostname();
                        String port = Long.toString(rdrObc.getPort());

                        BackupServerRecord record = context.getServerRecord();

                        record.setProtocol(protocol);
                        record.setHost(host);
                        record.setPort(port);
                        fetched = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Implements <code>Runnable</code> and fetches the server info.
     */
    public final void run() {
        // Errors are only printed. Callers check isFetched().
        try {
            fetch();
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Has server info been fetched ?
     * 
     * @return true if the server info has been fetched.
     */
    public final boolean isFetched() {
        return fetched;
    }

    /**
     * Retrieve the RdrObc read from the server.
     * 
     * @return the RdrObc, or null if none was read.
     */
    public final RdrObc getRdrObc() {
        return rdrObc;
    }
}
