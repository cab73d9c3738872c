/*
 * Deleted-file request that differs from DeletedFileName only in the servlet page it targets.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ServletConstants;

public class CdpDeletedFileName extends DeletedFileName {

	public CdpDeletedFileName(String alias, String host, String ip, String user, int port, AppContext c) {
		super(alias, host, ip, user, port, c);
	}

	/**
	 * Default servlet path plus "CdpDeletedFile." and the servlet extension, followed by the
	 * inherited query string.
	 */
	public String getRequestPath() {
		String p = context.getServletPaths().getDefaultPath() + "CdpDeletedFile." + ServletConstants.EXTENSION;
		return p + buildQueryString();
	}
}
