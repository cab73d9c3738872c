/*
 * End-of-backup command that keeps the base reply check and only changes the servlet base path it
 * targets.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ServletConstants;

public class EndBackupCommandO extends EndBackupCommand {

	public EndBackupCommandO(String alias, String host, String ip, String user, int port, String token, AppContext c) {
		super(alias, host, ip, user, port, token, c);
	}

	/**
	 * The getPathO base plus "EndBackup.", the servlet extension and the inherited query string.
	 */
	public String getRequestPath() {
		String p = context.getServletPaths().getPathO() + "EndBackup." + ServletConstants.EXTENSION;
		return p + buildQueryString();
	}
}
