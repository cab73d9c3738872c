/*
 * Request that logs a warning, with its file name built from the log-warn prefix, "LogWarn.", the
 * log extension and the query string.
 */
package com.ixdaria.obc;

public class WarnLogRequest
        extends LogWarnCommand {

    public WarnLogRequest(String host, String userName, String publicKey, String verificationKey, String sessionName, BackupContext context) {
        super(host, userName, publicKey, verificationKey, sessionName, context);
    }

    public final String getLogFileName() {
        return (new StringBuffer()).append(BackupContext.getPaths().getLogWarnPrefix()).append("LogWarn.").append(LogConstants.EXTENSION).append(buildQueryString()).toString();
    }
}
