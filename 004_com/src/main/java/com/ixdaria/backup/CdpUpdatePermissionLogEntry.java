/*
 * Permission-update log request whose URL joins the platform's CDP base URL, the
 * CdpUpdatePermission page name with RequestPaths.EXTENSION, and the inherited query string.
 */
package com.ixdaria.backup;

public class CdpUpdatePermissionLogEntry extends PermissionUpdateFile {
	public CdpUpdatePermissionLogEntry(String fileID, String jobID, String hostOS, String osVer, int logType, String logPath, ObcConfig config) {
		super(fileID, jobID, hostOS, osVer, logType, logPath, config);
	}


	public final String getRequestUrl() {
		return ObcConfig.getPlatform().getCdpBaseUrl() + "CdpUpdatePermission." + RequestPaths.EXTENSION + getQueryString();}
}
