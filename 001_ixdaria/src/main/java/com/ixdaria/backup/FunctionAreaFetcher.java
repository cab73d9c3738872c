/*
 * Fetches the function-area settings for a session. It checks that the session may connect, sends
 * the request with the stored user id and password, and parses the reply into a
 * FunctionAreaSettingObc. A failure during send or parse is printed and gives null rather than an
 * exception. The ConfigException thrown by the access check, and the IOException that closing the
 * stream may throw, do propagate.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.CoreSettings;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obx.cxp.FunctionAreaSettingObc;

import java.io.IOException;
import java.io.InputStream;

public class FunctionAreaFetcher {
    /**
     * Synchronized on the class, so only one fetch runs at a time across all sessions.
     */
    public static synchronized FunctionAreaSettingObc fetchFunctionArea(JobContext session) throws ConfigException, IOException {
        InputStream req_ = null;
        if (!session.isAuthenticated() && !DatabaseLogLabel.ALLOW_ANONYMOUS && !DatabaseLogLabel.ALLOW_OFFLINE) {
            throw new ConfigException();
        }

        ConfigurationFile config = session.getConfiguration();
        String loginName = config.getUserId();
        String password = config.getPassword();

        GetFunctionAreaRequest request = new GetFunctionAreaRequest(session, loginName, password);
        CoreSettings.logInfo("GetFunctionArea", "Login: " + loginName);
        try {
            req_ = request.send();
            return FunctionAreaSettingObc.getNewInstance(req_); // Parse and handle the reply
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (req_ != null) {
                req_.close();
            }
        }

        return null;
    }
}
