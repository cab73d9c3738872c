/*
 * Error log request whose URL joins the platform's error base URL, the LogError page with
 * RequestPaths.EXTENSION, and the inherited query string.
 */
package com.ixdaria.backup;

public class ErrorLogEntry extends AbstractLogCommand {
	public ErrorLogEntry(String fileId, String logPath, String interruptId, String log, String description, ObcConfig config) {
		super(fileId, logPath, interruptId, log, description, config);
	}

	public final String getRequestUrl() {
		return ObcConfig.getPlatform().getErrorBaseUrl() + "LogError." + RequestPaths.EXTENSION + getQueryString();
	}
}
