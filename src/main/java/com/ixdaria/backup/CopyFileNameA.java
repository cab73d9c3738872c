/*
 * A CopyFileBlock whose request goes to CopyFile under servlet path A; the superclass handles all
 * construction.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ServletConstants;

public class CopyFileNameA extends CopyFileBlock {

	public CopyFileNameA(String alias, String host, String ip, String user, int port, AppContext c) {
		super(alias, host, ip, user, port, c);
	}

	public String getRequestPath() {
		String p = context.getServletPaths().getPathA() + "CopyFile." + ServletConstants.EXTENSION;
		// The buildQueryString output follows the extension directly, and no separator is added
		// here.
		return p + buildQueryString();
	}
}
