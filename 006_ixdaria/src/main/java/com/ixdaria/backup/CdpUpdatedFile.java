/*
 * Builds the request path from the default prefix, as UpdatedFile does, but with the request name
 * "CdpUpdatedFile". The request suffix and the inherited query string follow.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.CoreConstants;

public class CdpUpdatedFile extends UpdatedFile {

	public CdpUpdatedFile(String username, String jobName, String backupSet, String acId, int size, AppContext ac) {
		super(username, jobName, backupSet, acId, size, ac);
	}

	@Override
	public String getRequestPath() {
		String requestName = "CdpUpdatedFile";
		String commandPath = context.getConfig().getDefaultPrefix() + requestName + "." + CoreConstants.REQUEST_SUFFIX;

		return commandPath + this.buildQueryString();
	}
	
}
