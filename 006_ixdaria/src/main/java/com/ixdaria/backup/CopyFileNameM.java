/*
 * Copy-file request that inherits everything from CopyFileBlock except the servlet URL it targets.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ServletConstants;

public class CopyFileNameM extends CopyFileBlock {

	public CopyFileNameM(String alias, String host, String ip, String user, int port, AppContext c) {
		super(alias, host, ip, user, port, c);
	}

	/**
	 * The getPathM base plus "CopyFile.", the servlet extension and the inherited query string.
	 */
	public String getRequestPath() {
		String p = context.getServletPaths().getPathM() + "CopyFile." + ServletConstants.EXTENSION;
		return p + buildQueryString();
	}
}
