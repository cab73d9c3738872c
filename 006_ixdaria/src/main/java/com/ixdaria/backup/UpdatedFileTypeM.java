/*
 * Gives the same request path as UpdatedFile, "UpdatedFile." with the suffix and query string, but
 * led by getTypeMPrefix from the context's config.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.CoreConstants;

public class UpdatedFileTypeM extends UpdatedFile {

	public UpdatedFileTypeM(String userName, String jobName, String vmInfo, String ownerInfo, int totalFiles,
			AppContext ac) {
		super(userName, jobName, vmInfo, ownerInfo, totalFiles, ac);
	}

	/**
	 * Needs a context, which the instance from UpdatedFile's static block lacks.
	 */
	@Override
	public String getRequestPath() {
		String requestName = "UpdatedFile";
		String commandPath = context.getConfig().getTypeMPrefix() + requestName + "." + CoreConstants.REQUEST_SUFFIX;

		return commandPath + this.buildQueryString();
	}

}
