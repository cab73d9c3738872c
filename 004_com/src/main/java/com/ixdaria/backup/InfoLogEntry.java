/*
 * Info log request whose URL joins the platform's base URL, the LogInfo page with
 * RequestPaths.EXTENSION, and the inherited query string.
 */
package com.ixdaria.backup;

public class InfoLogEntry extends BaseInfoLogEntry {
	public InfoLogEntry(String fileId, String logPath, String interruptId, String log, String description, ObcConfig config) {
		super(fileId, logPath, interruptId, log, description, config);
	}

	public final String getRequestUrl() {
		return ObcConfig.getPlatform().getBaseUrl() + "LogInfo." + RequestPaths.EXTENSION + getQueryString();
	}
}
