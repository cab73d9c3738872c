/*
 * Builds the URL for a log-warning request from the settings held by the base request.
 */
package com.ixdaria.backup;

public class LogWarnEntry extends LogWarnRequest {
    public LogWarnEntry(String loginName, String publicKey, String log4juri, String key,
            String connectionInfo, ObcConfig config) {
        super(loginName, publicKey, log4juri, key, connectionInfo, config);
    }

    public final String getRequestUrl() {
        // The result is the platform's URL prefix, then "LogWarn." and the action suffix, then the
        // parent's query string added unchanged.
        StringBuffer url = new StringBuffer();
        url.append(this.config.getPlatform().getUrlPrefix())
                .append("LogWarn.").append(AppConstants.ACTION_SUFFIX);
        return (new StringBuffer()).append(url.toString()).append(getQueryString()).toString();
    }
}
