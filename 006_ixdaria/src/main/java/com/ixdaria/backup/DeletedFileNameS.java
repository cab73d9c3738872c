/*
 * Deleted-file request that keeps all DeletedFileName behaviour but sends it to a different
 * servlet base path.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ServletConstants;

public class DeletedFileNameS extends DeletedFileName {

	public DeletedFileNameS(String alias, String host, String ip, String user, int port, AppContext c) {
		super(alias, host, ip, user, port, c);
	}

	/**
	 * The getPathS base plus "DeletedFile.", the servlet extension and the inherited query string.
	 */
	public String getRequestPath() {
		String p = context.getServletPaths().getPathS() + "DeletedFile." + ServletConstants.EXTENSION;
		return p + buildQueryString();
	}
}
