/*
 * A CopyFileBlock whose request goes to CopyFile under servlet path D; the constructor only
 * forwards its arguments.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ServletConstants;

public class CopyFileNameD extends CopyFileBlock {

	public CopyFileNameD(String alias, String host, String ip, String user, int port, AppContext c) {
		super(alias, host, ip, user, port, c);
	}

	public String getRequestPath() {
		String p = context.getServletPaths().getPathD() + "CopyFile." + ServletConstants.EXTENSION;
		// The buildQueryString output is joined straight onto the extension, and this method adds
		// no separator.
		return p + buildQueryString();
	}
}
