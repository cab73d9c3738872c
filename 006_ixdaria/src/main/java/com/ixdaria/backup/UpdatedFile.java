/*
 * Builds the path of an updated-file request from the default prefix in the context's config,
 * "UpdatedFile.", the request suffix and the inherited query string. Each subclass overrides
 * getRequestPath to change the prefix getter or the request name, and the constructors pass every
 * argument to BackupBlock.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.CoreConstants;

public class UpdatedFile extends BackupBlock {
	
	// creates one instance of this class and of each subclass
	static {
		// Loading this class also initializes every listed subclass. Each instance is built with a
		// null AppContext, so constructors in this chain must not use the context, and
		// getRequestPath would fail on these instances.
		new UpdatedFile("", "", "", "", 0, null);
		new UpdatedFileTypeN("", "", "", "", 0, null);
		new UpdatedFileTypeO("", "", "", "", 0, null);
		new UpdatedFileTypeK("", "", "", "", 0, null);
		new UpdatedFileTypeL("", "", "", "", 0, null);
		new UpdatedFileTypeM("", "", "", "", 0, null);
		new UpdatedFileTypeP("", "", "", "", 0, null);
        new UpdatedFileTypeQ("", "", "", "", 0, null);
        new UpdatedFileTypeR("", "", "", "", 0, null);            
        new UpdatedFileTypeS("", "", "", "", 0, null);
        new UpdatedFileTypeT("", "", "", "", 0, null);
		new CdpUpdatedFile("", "", "", "", 0, null);	
		new UpdatedFileTypeV("", "", "", "", 0, null);
		new UpdatedFileTypeW("", "", "", "", 0, null);
	}
	
	public UpdatedFile(String userName, String jobName, String vmInfo, String ownerInfo, int totalFiles, AppContext ac) {
		super(userName, jobName, vmInfo, ownerInfo, totalFiles, ac);
	}
	
	/**
	 * Needs a non-null context with a config.
	 */
	public String getRequestPath() {
		String requestName = "UpdatedFile";
		String commandPath = context.getConfig().getDefaultPrefix() + requestName + "." + CoreConstants.REQUEST_SUFFIX;

		return commandPath + this.buildQueryString();
	}

}
