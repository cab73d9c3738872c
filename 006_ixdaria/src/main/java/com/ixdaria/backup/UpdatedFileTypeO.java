/*
 * Gives the same request path as UpdatedFile, "UpdatedFile." with the suffix and query string, but
 * led by getTypeOPrefix from the context's config.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.CoreConstants;

public class UpdatedFileTypeO extends UpdatedFile {

	public UpdatedFileTypeO(String userName, String jobName, String vmInfo, String ownerInfo, int totalFiles,
			AppContext ac) {
		super(userName, jobName, vmInfo, ownerInfo, totalFiles, ac);
	}

	/**
	 * Needs a context, which the instance from UpdatedFile's static block lacks.
	 */
	@Override
	public String getRequestPath() {
		String requestName = "UpdatedFile";
		String commandPath = context.getConfig().getTypeOPrefix() + requestName + "." + CoreConstants.REQUEST_SUFFIX;

		return commandPath + this.buildQueryString();
	}
}
