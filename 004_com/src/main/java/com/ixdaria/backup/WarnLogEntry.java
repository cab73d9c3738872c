/*
 * Warning log request whose URL joins the platform's warn base URL, the LogWarn page with
 * RequestPaths.EXTENSION, and the inherited query string.
 */
package com.ixdaria.backup;

public class WarnLogEntry extends LogWarnRequest {
	public WarnLogEntry(String fileID, String jobID, String logPath, String rootURL, String action, ObcConfig config) {
		super(fileID, jobID, logPath, rootURL, action, config);
	}

	public final String getRequestUrl() {
		return ObcConfig.getPlatform().getWarnBaseUrl() + "LogWarn." + RequestPaths.EXTENSION + getQueryString();
	}
}
