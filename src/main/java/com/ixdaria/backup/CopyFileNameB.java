/*
 * A CopyFileBlock whose request goes to CopyFile under servlet path B; the superclass handles all
 * construction.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ServletConstants;

public class CopyFileNameB extends CopyFileBlock {

	public CopyFileNameB(String alias, String host, String ip, String user, int port, AppContext c) {
		super(alias, host, ip, user, port, c);
	}

	public String getRequestPath() {
		String p = context.getServletPaths().getPathB() + "CopyFile." + ServletConstants.EXTENSION;
		// The query string from buildQueryString comes right after the extension, and this method
		// adds no separator.
		return p + buildQueryString();
	}
}
